/*
 * Static Android helpers: the app's display label, whether the active network is a connected Wi-Fi
 * link, and decimal rounding.
 */
package jp.co.dorrato.zzlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ZzUtil extends AppUtil {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network (the call returns null), when the network
        // is not Wi-Fi, or when it is not connected.
        return networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && networkInfo.isConnected();
    }

    /**
     * 小数点以下 digits 桁で四捨五入
     */
    public static double round(int digits, double value) {
        // valueOf works from the double's shortest decimal text. So 2.675 rounds to 2.68 at two
        // digits, where new BigDecimal(2.675) would give 2.67.
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }
}
