/*
 * Serves as the Android Application object and keeps a static reference to itself, so static
 * helpers elsewhere can reach a Context. It lazily creates the Google Analytics instance and
 * tracker. It stores user info, the user profile and body composition meter info as JSON strings
 * in the default SharedPreferences. syncUserProfileWithAccount copies account fields into the
 * stored profile. Every static helper goes through getInstance, so none of them may run before the
 * constructor has set mApplication.
 */
package jp.co.velbemex.android.eclear.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.eclear.R;
import jp.co.dorrato.zzlib.ZzApp;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends ZzApp {
    /**
     * Set once in the constructor; it stays null until the framework creates the application.
     */
    protected static App mApplication;
    public static GoogleAnalytics mGoogleAnalytics;
    public static Tracker mGoogleAnalyticsTracker;

    //region Constructor
    public App() {
        // Assigned before onCreate, so helpers called from onCreate, such as reRegisterAlarm,
        // already see a non-null instance.
        mApplication = this;
        ZzLog.setLogFlag(AppConsts.LogFlag);
    }
    //endregion

    //region public method
    @Override
    public void onCreate() {
        super.onCreate();
        // Alarms are re-registered on every process start because the system drops them on reboot,
        // as the comment below notes.
        twitterInitialize();
        // 保存済みのアラームを登録し直す（再起動でシステムのアラームは消える）
        EclearLocalNotification.reRegisterAlarm();
    }

    public static App getInstance() {
        return mApplication;
    }

    //region Google analytics
    public static GoogleAnalytics getGoogleAnalytics() {
        // Created on first use and then reused; the dispatch period of 1 sends queued hits about
        // every second.
        if (mGoogleAnalytics == null) {
            mGoogleAnalytics = GoogleAnalytics.getInstance(mApplication);
            mGoogleAnalytics.setLocalDispatchPeriod(1);
        }
        return mGoogleAnalytics;
    }

    public static Tracker getGoogleAnalyticsTracker() {
        if (mGoogleAnalyticsTracker == null) {
            // Built once on top of getGoogleAnalytics, with exception reporting turned on for this
            // tracker.
            mGoogleAnalyticsTracker = getGoogleAnalytics().newTracker(AppConsts.GoogleAnalyticsTrackingID);
            mGoogleAnalyticsTracker.enableExceptionReporting(true);
        }
        return mGoogleAnalyticsTracker;
    }
    //endregion


    //region Preferences
    public static void saveStartingUseDate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());

        // A stored 0, or no entry, means no start date yet, so only the first call saves the
        // current time in milliseconds and later calls change nothing.
        long date = prefs.getLong(AppConsts.PrefKeyStartingUseDate, 0);

        if(date == 0) {
            Date todayDate = new Date();

            prefs.edit().putLong(AppConsts.PrefKeyStartingUseDate, todayDate.getTime()).commit();
        }
    }

    /**
     * アカウント情報JSONを保存します
     *
     * @param userInfo アカウント情報JSON
     */
    public static void saveUserInfo(JSONObject userInfo) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getInstance()).edit();

        // A null argument deletes the entry, after which getUserInfo returns null and register
        // treats the user as not logged in.
        if (userInfo == null) {
            editor.remove(AppConsts.PrefKeyUserInfo);
        }
        else {
            editor.putString(AppConsts.PrefKeyUserInfo, userInfo.toString());
        }

        // commit writes synchronously, so the value is readable as soon as this returns.
        editor.commit();
    }

    /**
     * アカウント情報JSONを取得します
     *
     * @return アカウント情報JSONを返します。
     */
    public static JSONObject getUserInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        String json = prefs.getString(AppConsts.PrefKeyUserInfo, null);

        // A missing key and text that fails to parse both end in null; the parse error is dropped.
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * ユーザープロファイルJSONを取得します
     *
     * @return ユーザープロファイルJSONを返します。
     */
    public static JSONObject getUserProfile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        String json = prefs.getString(AppConsts.PrefKeyUserProfile, null);

        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * ユーザープロファイルとアカウント情報を同期します。
     * <p>アカウントと同期できない項目(体重・目標体重)は、ユーザープロファイルの既存値を踏襲します。
     */
    public static void syncUserProfileWithAccount() {

        JSONObject userProfile = App.getUserProfile();
        JSONObject userInfo = App.getUserInfo();

        // Without account info nothing is written; a missing profile starts as an empty object.
        if (userInfo == null) {
            return;
        }

        if (userProfile == null) {
            userProfile = new JSONObject();
        }

        try {

            //gender
            int gender = userInfo.optInt("gender", 0);
            // Account 0, or a missing gender, becomes 1; any other value, such as 1, becomes 2.
            userProfile.put("gender", gender == 0 ? 1 : 2);     //gender(0:man / 1:woman) → gender(1:man / 2:woman)

            //height
            userProfile.put("height", userInfo.optDouble("height", 0));

            //weight
            userProfile.put("weight", userProfile.optDouble("weight", 0));

            //targetWeight
            userProfile.put("targetWeight", userProfile.optDouble("targetWeight", 0));

            //birthday
            long date_of_birth = userInfo.optLong("date_of_birth", -1);
            // date_of_birth is read as seconds since the epoch, hence the multiplication by 1000;
            // -1 stands for a missing value.
            if (date_of_birth != -1) {
                Date birthDate = new Date(date_of_birth * 1000);
                // Locale.US keeps the digits ASCII, while the default time zone decides which
                // calendar day the instant falls on.
                String strDate = DateUtil.getDateStringFromDate(birthDate, "yyyy-MM-dd", Locale.US, TimeZone.getDefault());
                userProfile.put("birthday", strDate);
            }
            else {
                // A fixed date is stored when the account has no birthday.
                userProfile.put("birthday", "1990-1-1");
            }

            //--------------------
            // 保存
            //--------------------
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
            // The whole profile is rewritten; a JSONException from any put above skips saving
            // altogether.
            editor.putString(AppConsts.PrefKeyUserProfile, userProfile.toString());
            editor.commit();

        } catch (JSONException e) {
        }
    }


    /**
     * 体組成計情報JSONを保存します
     *
     * @param bcmInfo 体組成計情報JSON
     */
    public static void saveBodyCompositionMeterInfo(JSONObject bcmInfo) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getInstance()).edit();
        // Same rule as saveUserInfo: null removes the stored entry.
        if (bcmInfo == null) {
            editor.remove(AppConsts.PrefKeyBodyCompositionMeter);
        } else {
            editor.putString(AppConsts.PrefKeyBodyCompositionMeter, bcmInfo.toString());
        }
        editor.commit();
    }

    /**
     * 体組成計情報JSONを取得します
     *
     * @return 体組成計情報JSONを返します。
     */
    public static JSONObject getBodyCompositionMeterInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        String json = prefs.getString(AppConsts.PrefKeyBodyCompositionMeter, null);
        // Returns null when nothing is stored or the text is not valid JSON.
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
            }
        }
        return null;
    }
    //endregion

    public void twitterInitialize() {
        // TwitterConfig、TwitterAuthConfigのインスタンスを作成
        TwitterConfig.Builder builder = new TwitterConfig.Builder(this);
        // The consumer key and secret come from string resources; the config built from them logs
        // only errors and has debug off.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.tw_consumer_key),
                getString(R.string.tw_consumer_secret));

        // TwitterConfigのインスタンスを作成したときの引数をセットする。
        // ロガーはDefaultLoggerを指定。
        // 認証情報（アプリ毎に発行される）のTwitterAuthConfigも必須。
        // デバッグは無効にする。
        TwitterConfig config = builder.logger(new DefaultLogger(Log.ERROR))
                .twitterAuthConfig(authConfig)
                .debug(false)
                .build();

        // TwitterKitの初期処理で先程作成したインスタンスを引数にする
        Twitter.initialize(config);
    }
    //endregion
}
