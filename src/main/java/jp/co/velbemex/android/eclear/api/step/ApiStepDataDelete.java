/*
 * Sends a request to the helloLog/logdelete/ endpoint carrying one user ID, and accepts the reply
 * through a Response that adds nothing to the inherited parsing. Callers build a Param with the
 * ID, pass it to the constructor and run the request through the inherited API calls.
 */
package jp.co.velbemex.android.eclear.api.step;

import android.net.Uri;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiStepDataDelete extends EclearApi {

    public ApiStepDataDelete(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "helloLog/logdelete/";
    }

    public static class Param extends EclearApi.Param {
        public String user_id;

        public Param(String userId) {
            user_id = userId;
        }

        @Override
        public JSONObject buildParam() throws JSONException {
            // Starts from the inherited parameter object and adds user_id after Uri.encode has
            // percent-encoded it, so for example a space in the ID becomes %20.
            JSONObject params = super.buildParam();

            // パラメータの詳細についてはAPI仕様参照
            params.put("user_id", Uri.encode(user_id));

            return params;
        }

    }

    public static class Response extends EclearApi.Response {
        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

        @Override
        public void parse() {
            super.parse();
        }

    }

}
