/*
 * Logs a user in through hello/loginv2/ with either an email and password or a Facebook, Twitter
 * or Line ID. The Param's setters pick the sign-in mode and store its values, and buildParam
 * writes only the keys for that mode. After parse is called, the Response holds the profile copied
 * from the reply's content object in public fields.
 */
package jp.co.velbemex.android.eclear.api.user;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUserLogin extends EclearApi {

    public ApiUserLogin(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "hello/loginv2/";
    }


    public static class Param extends EclearApi.Param {
        /**
         * The mode starts as email, so if no setter is called, buildParam takes the email branch
         * while email and pass are still null.
         */
        protected AuthType authType = AuthType.email;

        protected String email;
        protected String pass;
        protected String serviceId;

        public void setEmailAndPass(String email, String pass) {
            authType = AuthType.email;
            this.email = email;
            this.pass = pass;
        }
        /**
         * Each setter overwrites authType, so the last one called wins. Values stored by an
         * earlier setter stay in the fields, but buildParam ignores them.
         */
        public void setFacebookId(String serviceId) {
            authType = AuthType.facebook;
            this.serviceId = serviceId;
        }
        public void setTwitterId(String serviceId) {
            authType = AuthType.twitter;
            this.serviceId = serviceId;
        }
        public void setLineId(String serviceId) {
            authType = AuthType.line;
            this.serviceId = serviceId;
        }
        @Override
        public JSONObject buildParam() throws JSONException {
            // Adds exactly one group of credentials to the inherited parameters, chosen by
            // authType through is, which compares the int values. An AuthType whose value matches
            // none of the four adds no credential keys.
            JSONObject params = super.buildParam();

            // パラメータの詳細についてはAPI仕様参照
            if (authType.is(AuthType.email)) {
                params.put("mailaddress", email);
                params.put("pass", pass);
            } else if (authType.is(AuthType.facebook)) {
                params.put("facebook_id", serviceId);
            } else if (authType.is(AuthType.twitter)) {
                params.put("twitter_id", serviceId);
            } else if (authType.is(AuthType.line)) {
                params.put("line_id", serviceId);
            }

            return params;
        }

    }

    public static class Response extends EclearApi.Response {
        /**
         * parse fills the string fields through the inherited getString, passing an empty string
         * as the fallback, and fills the booleans from optBoolean with false as the fallback.
         */
        public String user_id = "";
        public String user_name = "";
        public String mailaddress = "";
        public String icon_binary = "";
        public String token_f = "";
        public String facebook_id = "";
        public String token_t = "";
        public String twitter_id = "";
        public String token_l = "";
        public String line_id = "";
        public boolean timeline_step = false;
        public boolean timeline_sleep = false;
        public boolean timeline_cose = false;
        public double height = 0.0;
        public double weight = 0.0;
        public int h_unit_type = -1;
        public int w_unit_type = -1;
        public int gender = -1;
        public long date_of_birth = 0;
        public String insert_date = "";

        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

        @Override
        public void parse() {
            super.parse();

            // When content is missing or not an object, parse returns early and every field keeps
            // its initial value, such as 0.0 for height.
            JSONObject response = jsonData.optJSONObject("content");

            if (response == null) {
                return;
            }

            // パラメータ詳細については仕様参照
            user_id = getString(response, "user_id", "");
            user_name = getString(response, "user_name", "");
            mailaddress = getString(response, "mailaddress", "");
            icon_binary = getString(response, "icon_binary", "");
            token_f = getString(response, "token_f", "");
            facebook_id = getString(response, "facebook_id", "");
            token_t = getString(response, "token_t", "");
            twitter_id = getString(response, "twitter_id", "");
            token_l = getString(response, "token_l", "");
            line_id = getString(response, "line_id", "");
            timeline_step = response.optBoolean("timeline_step", false);
            timeline_sleep = response.optBoolean("timeline_sleep", false);
            timeline_cose = response.optBoolean("timeline_cose", false);
            // Here a missing numeric key falls back to -1, unlike the field initializers. So
            // height reads 0.0 when content was absent but -1.0 when content exists without a
            // height key.
            height = response.optDouble("height", -1.0);
            weight = response.optDouble("weight", -1.0);
            h_unit_type = response.optInt("h_unit_type", -1);
            w_unit_type = response.optInt("w_unit_type", -1);
            gender = response.optInt("gender", -1);
            date_of_birth = response.optLong("date_of_birth", -1);
            insert_date = getString(response, "insert_date", "");
        }

    }

}
