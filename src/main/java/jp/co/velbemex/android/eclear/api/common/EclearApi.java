/*
 * Common base for the app's server calls. Each subclass names an endpoint, and this class supplies
 * the account-server URL, a POST with a JSON body and the reply type. Request fields come from a
 * Param subclass whose buildParam fills a JSONObject. Replies go into the Response class that
 * responseClass finds by reflection. Its parse reads the result, error_code and error_text
 * envelope before subclasses read content. baseURLString lets one system property send every
 * subclass to another server.
 */
package jp.co.velbemex.android.eclear.api.common;

import java.lang.reflect.Modifier;

import jp.co.velbemex.android.eclear.common.AppConsts;
import jp.co.dorrato.zzlib.zzapi.ZzApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;
import jp.co.dorrato.zzlib.zzapi.ZzApiResponse;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * eclearサーバーAPIの基底クラス。
 * <p>リクエストはJSONボディのPOST、レスポンスは次の形式のJSON:
 * <pre>
 * {"result": true/false, "error_code": 0, "error_text": "", "content": {...} または [...]}
 * </pre>
 * <p>システムプロパティ {@link #ServerProperty}（例: http://127.0.0.1:8080/）が設定されていれば、
 * アカウントサーバー・ニュースサーバーの両方の接続先をそのURLに置き換える。
 */
public abstract class EclearApi extends ZzApi {

    /** 接続先を置き換えるシステムプロパティ名 */
    public static final String ServerProperty = "eclear.server";

    public EclearApi(ZzApiParam param) {
        super(param);
    }

    /**
     * 接続先のベースURLを返す。
     *
     * @param defaultURL システムプロパティ未設定時のベースURL
     * @return ベースURL（末尾は"/"）
     */
    public static String baseURLString(String defaultURL) {
        // A missing or blank property falls back to the default. Otherwise the value is trimmed
        // and gets a trailing slash if it lacks one, for example " base " becomes "base/", so
        // endpoints append directly.
        String server = System.getProperty(ServerProperty);
        if (server == null || server.trim().isEmpty()) {
            return defaultURL;
        }
        server = server.trim();
        return server.endsWith("/") ? server : server + "/";
    }

    @Override
    public String makeApiURLString(String endPoint) {
        return baseURLString(AppConsts.ApiBaseURL) + endPoint;
    }

    @Override
    public String httpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public boolean isJSONParam() {
        // 体重ログなど入れ子の配列を送るためJSONで送信
        return true;
    }

    /**
     * 具象APIクラス（またはその親）に宣言された Response クラスを返す。
     * <p>ZzApiTask はこのクラスからレスポンスを生成する。
     */
    @Override
    @SuppressWarnings("unchecked")
    public Class<ZzApiResponse> responseClass() {
        // Walks from the concrete class up to, but not including, EclearApi, so a subclass's own
        // Response wins over its parent's. The first nested class found that is static,
        // non-abstract, named Response and assignable to ZzApiResponse is used.
        for (Class<?> c = getClass(); c != null && c != EclearApi.class; c = c.getSuperclass()) {
            for (Class<?> inner : c.getDeclaredClasses()) {
                int modifiers = inner.getModifiers();
                if ("Response".equals(inner.getSimpleName())
                        && ZzApiResponse.class.isAssignableFrom(inner)
                        && Modifier.isStatic(modifiers)
                        && !Modifier.isAbstract(modifiers)) {
                    return (Class<ZzApiResponse>) inner;
                }
            }
        }
        // When no such class exists below EclearApi, it falls back to the base Response, which
        // parses only the envelope.
        return (Class<ZzApiResponse>) (Class<?>) Response.class;
    }

    public static class Param extends ZzApiParam {

        /**
         * Subclasses override this, starting from super.buildParam() and adding their own fields.
         */
        public JSONObject buildParam() throws JSONException {
            return new JSONObject();
        }

        @Override
        public JSONObject toJSON() {
            try {
                return buildParam();
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    public static class Response extends ZzApiResponse {
        /** レスポンスJSON全体（解析できない場合は空） */
        public JSONObject jsonData = new JSONObject();
        /** 処理結果 */
        public boolean result = false;
        /** エラーコード（0:エラーなし、-1:正しい応答がない） */
        public int errorCode = 0;
        /** エラー内容 */
        public String errorText = "";

        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

        public boolean hasError() {
            // A reply is good only with result true and error_code 0; for example, result true
            // with error_code 901 still counts as an error.
            return !result || errorCode != 0;
        }

        public String getString(JSONObject jsonObject, String key, String fallback) {
            return optString(jsonObject, key, fallback);
        }

        /**
         * エポック秒の文字列を取り出す。数値でなければnullを返す。
         */
        protected String getEpochString(JSONObject jsonObject, String key) {
            String value = getString(jsonObject, key, null);
            if (value == null) {
                return null;
            }
            try {
                // Parsing and printing normalise the text, for example " 0012 " becomes "12"; a
                // fraction such as "1.5" or any non-numeric text gives null.
                return String.valueOf(Long.parseLong(value.trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public void parse() {
            // Resetting first means a reparse never keeps fields from an earlier body; a missing
            // or non-JSON body leaves an empty object.
            jsonData = new JSONObject();
            String body = getResponseBodyString();
            if (body != null) {
                try {
                    jsonData = new JSONObject(body);
                } catch (JSONException e) {
                    jsonData = new JSONObject();
                }
            }

            result = jsonData.optBoolean("result", false);
            // A missing error_code defaults to 0 on success and -1 on failure, so a bare
            // {"result":false} still reports an error code.
            errorCode = jsonData.optInt("error_code", result ? 0 : -1);
            errorText = getString(jsonData, "error_text", "");
        }
    }
}
