/*
 * Builds the per-day token for the account linkage URL by HMAC-signing the user id and the current
 * UTC date, then Base64-encoding the result.
 */
package jp.co.velbemex.android.eclear.common;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * セキュリティ関連のユーティリティクラス
 */
public class SecurityUtil {

    /**
     * アカウント連携URLのhparamに付けるトークンを作成します。
     * <p>アプリのパッケージ名を鍵とした HMAC-SHA256 を「ユーザーID:当日の日付(UTC, yyyyMMdd)」にかけ、
     * Base64（標準、改行なし）にしたもの。サーバー側は同じ計算で当日分を照合できる。
     * URL用の文字の置き換え（/ + =）は呼び出し側（AccountLinkage）で行う。
     *
     * @param context コンテキスト（パッケージ名の取得用）
     * @param userId  ユーザーID
     * @return トークン。作成できない場合は空文字
     */
    public static String createSecurityToken(Context context, String userId) {
        // Locale.US keeps the digits ASCII in any device language, and UTC makes every device
        // agree on the day, so the same user gets the same message everywhere on a given day.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String message = userId + ":" + format.format(new Date());

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the UTF-8 bytes of the package name, so a build with a different package
            // name produces different tokens.
            mac.init(new SecretKeySpec(context.getPackageName().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP drops the line break that Base64.DEFAULT would add; the 32-byte digest gives
            // 44 characters ending in one "=".
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }
}
