/*
 * Static helpers that read device and app facts from Android services: the version code and name
 * (cached after the first successful lookup), model, API level, Android ID, storage, lock screen,
 * running services and network state. They also set window brightness and build a device id by
 * repeatedly hashing the Android ID. Most take a Context, which is used only to reach system
 * services or the package manager.
 */
package jp.co.dorrato.zzlib.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

public class AppUtil {
    /**
     * An empty name means the value is not cached yet.
     */
    protected static String mVersionName = "";
    /**
     * -1 marks the code as not loaded yet.
     */
    protected static int mVersionCode = -1;

    public static void setScreenBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Applies to this window only; the system brightness setting is left unchanged.
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    public static int getAppVersionCode(Context context) {
        // Cached, so later calls skip the package manager.
        if (mVersionCode != -1) {
            return mVersionCode;
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                mVersionCode = pi.versionCode;
                return mVersionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // The lookup failure is not cached, so the next call tries again.
                return 0;
            }
        }
    }

    public static String getAppVersionName(Context context) {
        // A null or empty versionName is not treated as cached and is looked up again on every
        // call.
        if (!TextUtils.isEmpty(mVersionName)) {
            return mVersionName;
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                mVersionName = pi.versionName;
                return mVersionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getApiLevelString() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean sdcardWriteReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    public static boolean hasServiceStarted(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running services as the system will return.
        List<ActivityManager.RunningServiceInfo> rss = am.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo rs : rss) {
            // Matches on the exact fully qualified class name.
            if (rs.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }

        return false;
    }

    public static boolean canReachNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Only checks that an active network exists; it does not test whether a host can be
        // reached.
        return networkInfo != null;
    }

    public static String getDeviceUid(Context context) {
        String uid = getAndroidId(context);

        // Android ID に MD5 を5回かける
        for(int i = 0; i < 5; ++i) {
            // Each pass hashes the result of the previous pass, five passes in all.
            uid = StringUtil.md5(uid);
        }

        return uid;
    }

    public static String currentMethodName() {
        // Index 3 counts from the top of this thread's stack trace, where the getStackTrace frames
        // sit, so adding a call level between the caller and this method changes which name comes
        // back.
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }
}
