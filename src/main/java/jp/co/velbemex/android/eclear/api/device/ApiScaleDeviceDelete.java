/*
 * Unregisters a scale from an account. Param carries the user id, user number and MAC address,
 * which buildParam puts into the JSON body POSTed to the scaledelete endpoint. The reply is read
 * only through the common envelope of EclearApi.Response.
 */
package jp.co.velbemex.android.eclear.api.device;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体組成計の登録を解除するapi
 * <p>登録されていない体組成計の場合はエラーコード901を返す
 */
public class ApiScaleDeviceDelete extends EclearApi {

    public ApiScaleDeviceDelete(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "helloScale/scaledelete/";
    }

    public static class Param extends EclearApi.Param {
        public String user_id;
        public String user_no;
        public String mac_address;

        public Param(String userId, String userNo, String macAddress) {
            user_id = userId;
            user_no = userNo;
            mac_address = macAddress;
        }

        @Override
        public JSONObject buildParam() throws JSONException {
            // Starting from the base object keeps any fields the parent adds in the body.
            JSONObject params = super.buildParam();

            // パラメータの詳細についてはAPI仕様参照
            params.put("user_id", user_id);
            params.put("user_no", user_no);
            params.put("mac_address", mac_address);

            return params;
        }

    }

    /**
     * Declared so that responseClass finds a Response here; it adds no fields, so success is
     * judged by hasError.
     */
    public static class Response extends EclearApi.Response {
        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

    }

}
