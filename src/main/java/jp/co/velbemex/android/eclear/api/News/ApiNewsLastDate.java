/*
 * Asks the news server for the time of its newest item. When that time is later than the one
 * stored in the default shared preferences, it stores the time and sets the new-news flag.
 * getLastDate runs the request and, on success, parses the Response and hands last_date to
 * saveLastDate. The caller's finishCallBack runs on both the success path and the failure path.
 * Response reads last_date from the content object of the common reply envelope.
 */
package jp.co.velbemex.android.eclear.api.News;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.velbemex.android.eclear.common.App;
import jp.co.velbemex.android.eclear.common.AppConsts;
import jp.co.dorrato.zzlib.zzapi.ZzApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;
import jp.co.dorrato.zzlib.zzapi.ZzApiResponse;

import okhttp3.Request;

import org.json.JSONObject;

/**
 * ニュースサーバーから最新ニュースの日時を取得するapi
 * <p>保存済みの日時より新しければニュースバッジのフラグ（isNewNewsData）を立てて日時を保存する
 */
public class ApiNewsLastDate extends EclearApi {

    public interface ApiNewsLastDateCallBack {
        /** 成功・失敗にかかわらず処理の最後に呼ばれる */
        void finishCallBack();
    }

    public ApiNewsLastDate(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "news/lastdate/";
    }

    @Override
    public String makeApiURLString(String endPoint) {
        // Uses the news server base instead of the account server base that EclearApi uses, while
        // baseURLString still applies the server override property.
        return baseURLString(AppConsts.ApiNewsURL) + endPoint;
    }

    /**
     * 最新ニュースの日時を取得し、新しいニュースがあればバッジのフラグを立てる
     * @param callBack 終了時の通知先
     */
    public static void getLastDate(final ApiNewsLastDateCallBack callBack) {
        new ApiNewsLastDate(new EclearApi.Param()).succeeded(new ZzApi.onSucceededCallback() {
            @Override
            public void succeeded(ZzApiResponse zzApiResponse) {
                try {
                    // A reply of any other type is ignored, but control still reaches the finally
                    // block.
                    if (zzApiResponse instanceof ApiNewsLastDate.Response) {
                        ApiNewsLastDate.Response response = (ApiNewsLastDate.Response) zzApiResponse;
                        // parse must run before hasError and last_date are read; until it runs
                        // they keep their defaults.
                        response.parse();
                        if (!response.hasError()) {
                            saveLastDate(response.last_date);
                        }
                    }
                } finally {
                    // Placed in finally so the caller hears back even when parsing or saving
                    // throws.
                    callBack.finishCallBack();
                }
            }
        }).failed(new ZzApi.onFailedCallback() {
            @Override
            public void failed(ZzApiResponse zzApiResponse) {
                callBack.finishCallBack();
            }
        }).exec();
    }

    /**
     * 保存済みの日時より新しければバッジのフラグを立てて保存する
     * @param lastDate 最新ニュースの日時（エポック秒）
     */
    private static void saveLastDate(long lastDate) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // Only a strictly newer time sets the flag. With nothing stored, any positive time counts;
        // a repeat of the stored time changes nothing.
        if (lastDate > pref.getLong(AppConsts.PrefKeyNewsUpdateDate, 0)) {
            // commit writes synchronously, so the flag and the time are both stored before
            // finishCallBack runs.
            pref.edit()
                    .putBoolean(AppConsts.PrefKeyIsNewNewsData, true)
                    .putLong(AppConsts.PrefKeyNewsUpdateDate, lastDate)
                    .commit();
        }
    }

    public static class Response extends EclearApi.Response {
        /** 最新ニュースの日時（エポック秒） */
        public long last_date = 0;

        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

        @Override
        public void parse() {
            super.parse();

            JSONObject content = jsonData.optJSONObject("content");
            // A missing content object or last_date gives 0, which is not newer than the default
            // of 0 in saveLastDate.
            last_date = content != null ? content.optLong("last_date", 0) : 0;
        }

    }

}
