/*
 * Registers a scale under a user number on an account. Param's four fields become the JSON body
 * POSTed to the scaleregister endpoint. Only the common envelope of the reply is read, through
 * EclearApi.Response and hasError.
 */
package jp.co.velbemex.android.eclear.api.device;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体組成計をユーザー番号付きでアカウントに登録するapi
 */
public class ApiScaleDeviceRegister extends EclearApi {

    public ApiScaleDeviceRegister(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "helloScale/scaleregister/";
    }

    public static class Param extends EclearApi.Param {
        public String user_id;
        public String user_no;
        public String mac_address;
        /** 他のユーザーが同じユーザー番号を使っていても上書きで登録する */
        public boolean force;

        public Param(String userId, String userNo, String macAddress, boolean force) {
            user_id = userId;
            user_no = userNo;
            mac_address = macAddress;
            // this. is needed because the parameter shadows the field; the other fields have
            // differently named parameters.
            this.force = force;
        }

        @Override
        public JSONObject buildParam() throws JSONException {
            JSONObject params = super.buildParam();

            // パラメータの詳細についてはAPI仕様参照
            params.put("user_id", user_id);
            params.put("user_no", user_no);
            params.put("mac_address", mac_address);
            // Sent as a JSON boolean, not as a string.
            params.put("force", force);

            return params;
        }

    }

    /**
     * Adds nothing to the base parse; it exists so that responseClass resolves this class's own
     * Response.
     */
    public static class Response extends EclearApi.Response {
        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

    }

}
