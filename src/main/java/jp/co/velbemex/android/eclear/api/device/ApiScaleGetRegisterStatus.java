/*
 * Checks whether a scale is registered to an account under a user number. Param sends the user id,
 * user number and MAC address in the JSON body POSTed to the scaleregisterstatus endpoint.
 * Response reads the common envelope plus an optional activated_date from content.
 */
package jp.co.velbemex.android.eclear.api.device;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体組成計がユーザー番号付きでアカウントに登録されているか確認するapi
 * <p>登録されていない場合はエラーコード901を返す
 */
public class ApiScaleGetRegisterStatus extends EclearApi {

    public ApiScaleGetRegisterStatus(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "helloScale/scaleregisterstatus/";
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
            // Starting from the base object keeps any fields added by EclearApi.Param in the body.
            JSONObject params = super.buildParam();

            // パラメータの詳細についてはAPI仕様参照
            params.put("user_id", user_id);
            params.put("user_no", user_no);
            params.put("mac_address", mac_address);

            return params;
        }

    }

    /**
     * Unlike the activation-status reply, no time window is applied to the date here.
     */
    public static class Response extends EclearApi.Response {
        /** 登録日時（エポック秒の文字列）。なければnull */
        public String activated_date = null;

        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

        @Override
        public void parse() {
            // Runs the envelope parse first so that jsonData is filled before content is read. A
            // date that is not a whole number of seconds, such as "1.5" or "abc", leaves
            // activated_date null.
            super.parse();

            // パラメータ詳細については仕様参照
            activated_date = getEpochString(jsonData.optJSONObject("content"), "activated_date");
        }

    }

}
