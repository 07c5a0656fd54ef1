/*
 * Creates a user account through hello/insertv2/, either from a name, email and password or from a
 * name plus a Facebook, Twitter or Line ID and token. One of the Param setters records the mode
 * and its values. buildParam then writes the name, the keys for that mode and a flag that says
 * whether the device language is Japanese. The Response keeps only the inherited fields.
 */
package jp.co.velbemex.android.eclear.api.user;

import java.util.Locale;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUserRegister extends EclearApi {

    public ApiUserRegister(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "hello/insertv2/";
    }

    public static class Param extends EclearApi.Param {

        /**
         * The mode defaults to email, so if no setter is called, buildParam takes the email branch
         * with null values. Each setter replaces the mode, and the last call wins.
         */
        protected AuthType authType = AuthType.email;

        protected String name;
        protected String email;
        protected String pass;
        // facebook, twitter, line
        protected String serviceId;
        protected String serviceToken;

        public void setNameAndEmailAndPass(String name, String email, String pass) {
            authType = AuthType.email;
            this.name = name;
            this.email = email;
            this.pass = pass;
        }

        public void setFacebookInfo(String name, String serviceId, String serviceToken) {
            authType = AuthType.facebook;
            this.name = name;
            this.serviceId = serviceId;
            this.serviceToken = serviceToken;
        }

        public void setTwitterInfo(String name, String serviceId, String serviceToken) {
            authType = AuthType.twitter;
            this.name = name;
            this.serviceId = serviceId;
            this.serviceToken = serviceToken;
        }

        public void setLineInfo(String name, String serviceId, String serviceToken) {
            authType = AuthType.line;
            this.name = name;
            this.serviceId = serviceId;
            this.serviceToken = serviceToken;
        }

        @Override
        public JSONObject buildParam() throws JSONException {
            JSONObject params = super.buildParam();

            // パラメータの詳細についてはAPI仕様参照
            params.put("user_name", name);

            // Only the ID and token of the chosen service are sent, under that service's own pair
            // of keys, such as line_id and token_l. Values left behind by earlier setters are not
            // sent.
            if (authType.is(AuthType.email)) {
                params.put("mailaddress", email);
                params.put("pass", pass);
            } else if (authType.is(AuthType.facebook)) {
                params.put("facebook_id", serviceId);
                params.put("token_f", serviceToken);
            } else if (authType.is(AuthType.twitter)) {
                params.put("twitter_id", serviceId);
                params.put("token_t", serviceToken);
            } else if (authType.is(AuthType.line)) {
                params.put("line_id", serviceId);
                params.put("token_l", serviceToken);
            }

            // 言語
            Locale locale = Locale.getDefault();
            // The language is read from the default Locale when buildParam runs, not when the
            // setters ran. A ja locale such as ja_JP gives jp true, and any other locale, such as
            // en_US, gives false.
            String language = locale.getLanguage();
            if (language.equals("ja")) {
                params.put("jp", true);
            } else {
                params.put("jp", false);
            }

            return params;
        }

    }

    public static class Response extends EclearApi.Response {
        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

    }

}
