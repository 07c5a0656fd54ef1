/*
 * Updates a user profile through hello/userupdatev2/. The Param holds one public field per profile
 * item, and every field except user_id starts as null. buildParam always sends user_id and sends
 * each other item only when its field has been set, so a caller changes just the items it assigns.
 * The Response adds nothing to the inherited parsing.
 */
package jp.co.velbemex.android.eclear.api.user;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUserUpdate extends EclearApi {

    public ApiUserUpdate(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "hello/userupdatev2/";
    }

    public static class Param extends EclearApi.Param {
        /**
         * user_id starts as an empty string rather than null, so the key is still present when the
         * caller never sets it.
         */
        public String user_id = "";
        /**
         * The boxed types let null mean "not set", which buildParam turns into an omitted key.
         * Values such as false, 0 or 0.0 are real values and are sent.
         */
        public String user_name = null;
        public String pass = null;
        public String mailaddress = null;
        public String icon_binary = null;
        public String token_f = null;
        public String facebook_id = null;
        public String token_t = null;
        public String twitter_id = null;
        public String token_l = null;
        public String line_id = null;
        public Boolean timeline_step = null;
        public Boolean timeline_sleep = null;
        public Boolean timeline_cose = null;
        public Double height = null;
        public Double weight = null;
        public Integer h_unit_type = null;
        public Integer w_unit_type = null;
        public Integer gender = null;
        public Long date_of_birth = null;
        public Boolean jp = null;

        @Override
        public JSONObject buildParam() throws JSONException {
            JSONObject params = super.buildParam();

            // パラメータの詳細についてはAPI仕様参照
            params.put("user_id", user_id);

            // String items are put as given. An empty string is still sent, since only null is
            // skipped.
            if (user_name != null) {
                params.put("user_name", user_name);
            }
            if (pass != null) {
                params.put("pass", pass);
            }
            if (mailaddress != null) {
                params.put("mailaddress", mailaddress);
            }
            if (icon_binary != null) {
                params.put("icon_binary", icon_binary);
            }
            if (token_f != null) {
                params.put("token_f", token_f);
            }
            if (facebook_id != null) {
                params.put("facebook_id", facebook_id);
            }
            if (token_t != null) {
                params.put("token_t", token_t);
            }
            if (twitter_id != null) {
                params.put("twitter_id", twitter_id);
            }
            if (token_l != null) {
                params.put("token_l", token_l);
            }
            if (line_id != null) {
                params.put("line_id", line_id);
            }
            // From here on, each boolean and number is sent as a string. For example,
            // timeline_step true becomes "true" and gender 2 becomes "2".
            if (timeline_step != null) {
                params.put("timeline_step", timeline_step ? "true" : "false");
            }
            if (timeline_sleep != null) {
                params.put("timeline_sleep", timeline_sleep ? "true" : "false");
            }
            if (timeline_cose != null) {
                params.put("timeline_cose", timeline_cose ? "true" : "false");
            }
            // Double.toString keeps the decimal point, so a height of 170.0 is sent as "170.0" and
            // 170.5 as "170.5".
            if (height != null) {
                params.put("height", height.toString());
            }
            if (weight != null) {
                params.put("weight", weight.toString());
            }
            if (h_unit_type != null) {
                params.put("h_unit_type", h_unit_type.toString());
            }
            if (w_unit_type != null) {
                params.put("w_unit_type", w_unit_type.toString());
            }
            if (gender != null) {
                params.put("gender", gender.toString());
            }
            if (date_of_birth != null) {
                params.put("date_of_birth", date_of_birth.toString());
            }
            // jp is sent here only when the caller sets it, unlike registration, where it is
            // always derived from the device locale.
            if (jp != null) {
                params.put("jp", jp ? "true" : "false");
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
