/*
 * Asks the helloLog/loglastdate/ endpoint for a user's last log date and hands the outcome to a
 * java.util.Observer. getLastLogDate builds the Param, registers a success and a failure callback
 * on the request, and runs it. The success path parses the Response itself before it reports. The
 * observer's update gets null as its first argument and, as its second, either the parsed Response
 * or an int code.
 */
package jp.co.velbemex.android.eclear.api.step;

import android.net.Uri;

import java.util.Observer;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;
import jp.co.dorrato.zzlib.zzapi.ZzApiResponse;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiStepDataLastDate extends EclearApi {

    public ApiStepDataLastDate(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "helloLog/loglastdate/";
    }

    /**
     * 最終の日付の取得
     * @param userId ユーザID
     * @param observer 結果（レスポンスまたはエラーコード）の通知先
     */
    public static void getLastLogDate(String userId, final Observer observer) {

        // リクエストするためのやつ
        ApiStepDataLastDate.Param param = new ApiStepDataLastDate.Param(userId);
        ApiStepDataLastDate api = new ApiStepDataLastDate(param);

        // The observer receives one of four things: the Response when the server reported no
        // error, response.errorCode when it did, -999 when the reply is not this class's Response
        // type, and -1 when the failure callback runs.
        api.succeeded(new ZzApi.onSucceededCallback() {

            // 通信成功時の処理
            @Override
            public void succeeded(ZzApiResponse zzApiResponse) {
                if (zzApiResponse instanceof ApiStepDataLastDate.Response) {
                    // The cast is followed by parse, so an observer that gets the Response can
                    // read lastLogDate directly without parsing it again.
                    final ApiStepDataLastDate.Response response = (ApiStepDataLastDate.Response)zzApiResponse;

                    // raw データからサーバーが用意してくれたパラメータに変換
                    response.parse();

                    // サーバが例外を返してない場合
                    if (response.hasError() == false) {
                        observer.update(null, response);
                    } else {
                        observer.update(null, response.errorCode);
                    }
                } else {
                    observer.update(null, -999);
                }
            }
        }).failed(new ZzApi.onFailedCallback() {

            @Override
            public void failed(ZzApiResponse apiResponse) {
                observer.update(null, -1);
            }
        }).exec();

    }

    public static class Param extends EclearApi.Param {
        public String user_id;

        public Param(String user_id) {
            this.user_id = user_id;
        }

        @Override
        public JSONObject buildParam() throws JSONException {
            JSONObject params = super.buildParam();

            // パラメータの詳細についてはAPI仕様参照
            params.put("user_id", Uri.encode(user_id));

            return params;
        }
    }

    public static class Response extends EclearApi.Response {
        public long lastLogDate = 0;

        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

        @Override
        public void parse() {
            super.parse();

            // A missing or non-object content field leaves lastLogDate at 0, and so does a content
            // object without log_last_date. For content {"log_last_date": 1500} the field becomes
            // 1500.
            JSONObject response = jsonData.optJSONObject("content");

            if (response == null) {
                // パラメータ詳細については仕様参照
                lastLogDate = 0;
            } else {
                // パラメータ詳細については仕様参照
                lastLogDate = response.optLong("log_last_date", 0);
            }
        }

    }
}
