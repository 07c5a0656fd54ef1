/*
 * Sends an account deletion request to hello/accountdelete/ for one user ID and returns a Response
 * that carries only the inherited fields. The Param is built with the ID and passed to the
 * constructor before the inherited request call runs.
 */
package jp.co.velbemex.android.eclear.api.user;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUserDelete extends EclearApi {

    public ApiUserDelete(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "hello/accountdelete/";
    }

    public static class Param extends EclearApi.Param {
        public String user_id = "";

        public Param(String userId) {
            user_id = userId;
        }

        @Override
        public JSONObject buildParam() throws JSONException {
            // Here user_id goes into the JSON exactly as given, without the Uri.encode step that
            // the step APIs apply.
            JSONObject params = super.buildParam();

            // パラメータの詳細についてはAPI仕様参照
            params.put("user_id", user_id);

            return params;
        }

    }

    public static class Response extends EclearApi.Response {
        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

    }

}
