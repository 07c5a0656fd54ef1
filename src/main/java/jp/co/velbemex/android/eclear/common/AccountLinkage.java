/*
 * Builds the account-linkage URL from the stored user info. The user id is scrambled by cryptId.
 * The token from SecurityUtil.createSecurityToken has '/', '+' and '=' swapped for URL-friendly
 * characters. Both fill placeholders in AppConsts.AccountLinkageURL, together with a language
 * code. makeURL returns null when no user id is stored.
 */
package jp.co.velbemex.android.eclear.common;

import java.util.Locale;

import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.util.StringUtil;

import org.json.JSONObject;

public class AccountLinkage {


    //region public method
    public static String makeURL() {

        JSONObject userInfo = App.getUserInfo();
        // A missing, null or unreadable user info ends here with null, so callers must handle a
        // null URL.
        if (userInfo == null || !userInfo.has("user_id") || userInfo.isNull("user_id")) {
            return null;
        }

        String userId = userInfo.optString("user_id");
        String encryptedId = cryptId(userId);
        String hash = SecurityUtil.createSecurityToken(App.getInstance(), userId)
                .replace("/","_")
                .replace("+",".")
                .replace("=","-");

        //言語が日本語のとき１(日本語)、それ以外の時２(英語)
        String url = AppConsts.AccountLinkageURL;
        // Only a Japanese default locale gives 1; every other language, English or not, gives 2.
        if ("ja".equals(Locale.getDefault().getLanguage())){
            url = url.replace("{lang}", "1");
        }
        else {
            url = url.replace("{lang}", "2");
        }


        url = url.replace("{encryptedId}", encryptedId);
        url = url.replace("{hash}",hash);
        return url;
    }

    public static String cryptId(String userId) {
        // userId must parse as a decimal int; text or a value beyond int range throws
        // NumberFormatException.
        int num = Integer.valueOf(userId);
        // For id 42 this gives "E0000000042", 11 characters for any non-negative int.
        String step2 = "E" + String.format("%010d", num);

        String currentDateTime = String.valueOf(System.currentTimeMillis());
        String step3 = StringUtil.md5(currentDateTime);

        StringBuilder sb = new StringBuilder();
        int len = step2.length();
        // The loop alternates characters of step2 and of the 32-character MD5 hex, giving 22
        // characters; the time-based MD5 makes each call's result different.
        for(int i = 0 ; i < len ; ++i) {
            sb.append(step2.charAt(i));
            sb.append(step3.charAt(i));
        }

        String step4 = sb.toString();
        // Chars 1..13 (13, leading 'E' dropped) move behind "E" plus chars 14..21 (9), so step6 is
        // again 22 characters.
        String step5_a = step4.substring(1, 14);
        String step5_b = "E" + step4.substring(14, step4.length());
        String step6 = step5_b + step5_a;

        ZzLog.d("step2 =" + step2);
        ZzLog.d("step3 =" + step3);
        ZzLog.d("step4 =" + step4);
        ZzLog.d("step5_a =" + step5_a);
        ZzLog.d("step5_b =" + step5_b);
        ZzLog.d("step6 =" + step6);
        return step6;
    }
    //endregion

}
