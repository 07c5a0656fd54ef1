/*
 * Asks the server whether a scale, identified by its MAC address, has activated itself, and judges
 * whether that activation is recent. Param sends the MAC address. Response parses the envelope,
 * then takes activated_date from content as normalised epoch-second text. isValidActivatedDate
 * compares that time with the device clock.
 */
package jp.co.velbemex.android.eclear.api.device;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体組成計の有効化状態を取得するapi
 * <p>体組成計はEasyLinkでWi-Fiにつながるとサーバー上で自分を有効化し、その日時が activated_date になる。
 * 有効化もされず登録もされていない体組成計の場合はエラーコード901を返す
 */
public class ApiScaleGetActivateStatus extends EclearApi {

    public ApiScaleGetActivateStatus(ZzApiParam param) {
        super(param);
    }

    @Override
    public String endpoint()
    {
        return "helloScale/scaleactivatestatus/";
    }

    public static class Param extends EclearApi.Param {
        public String mac_address;

        public Param(String macAddress) {
            mac_address = macAddress;
        }

        @Override
        public JSONObject buildParam() throws JSONException {
            JSONObject params = super.buildParam();

            // パラメータの詳細についてはAPI仕様参照
            params.put("mac_address", mac_address);

            return params;
        }

    }

    public static class Response extends EclearApi.Response {
        /**
         * 有効化の有効期限（秒）。
         * <p>EasyLink（最長60秒）と有効化確認ループ（3秒×20回、約60秒）の間に有効化された分に、
         * 端末とサーバーの時計のずれの余裕を足した長さ
         */
        public static final long ActivationValidSeconds = 10 * 60;

        /** 有効化日時（エポック秒の文字列）。未有効化ならnull */
        public String activated_date = null;

        public Response(Request request, okhttp3.Response response) {
            super(request, response);
        }

        @Override
        public void parse() {
            // The envelope must be parsed first so that jsonData holds the body; a date that is
            // not a whole number leaves activated_date null.
            super.parse();

            // パラメータ詳細については仕様参照
            activated_date = getEpochString(jsonData.optJSONObject("content"), "activated_date");
        }

        /**
         * 有効化が有効期限内か（今回のWi-Fi接続で有効化されたものか）を返す。
         * <p>有効化日時が現在から {@link #ActivationValidSeconds} 秒以内（前後とも）なら有効。
         * 有効化日時がない、またはそれより古い（以前の設定時の有効化＝有効期限切れ）ならfalse。
         * 有効化確認ループはfalseの間、新しい有効化を待って再確認する
         */
        public boolean isValidActivatedDate() {
            if (activated_date == null) {
                return false;
            }
            // getEpochString stores only text that Long.parseLong has already accepted, so a value
            // set by parse() parses again here.
            long activated = Long.parseLong(activated_date);
            long now = System.currentTimeMillis() / 1000;
            // abs allows clock drift either way. With now at 1000000, activations from 999400 to
            // 1000600 are valid, and 999399 is not.
            return Math.abs(now - activated) <= ActivationValidSeconds;
        }

    }

}
