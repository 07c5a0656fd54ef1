/*
 * Holds the app-wide constants. The preference keys are used by App. The log flag is applied in
 * App's constructor. There are service URLs, the Google Analytics tracking id, kilogram/pound
 * conversion ratios and notification names used for asynchronous permission, login and QR checks.
 * AccountLinkageURL carries the {lang}, {encryptedId} and {hash} placeholders that
 * AccountLinkage.makeURL replaces.
 */
package jp.co.velbemex.android.eclear.common;

import jp.co.dorrato.zzlib.ZzLog;

public class AppConsts {
    //プレファレンスキー
    public static final String PrefKeyStartingUseDate = "StartingUseDate";
    public static final String PrefKeyTodayLocalDate = "todaylocalDate";
    public static final String PrefKeyIsNewNewsData = "isNewNewsData";
    /**
     * Key for the account info JSON; its absence is taken as being logged out.
     */
    public static final String PrefKeyUserInfo = "userInfo";
    /**
     * Key for the profile JSON that App.syncUserProfileWithAccount rebuilds from account data.
     */
    public static final String PrefKeyUserProfile = "userProfile";
    public static final String PrefKeyNewsUpdateDate = "newsUpdateDate";
    /**
     * Key for the registered meter JSON, including the "UN" user number added at registration.
     */
    public static final String PrefKeyBodyCompositionMeter = "bodyCompositionMeter";
    public static final String PrefKeyAlarmSetting = "alarmSetting";
    public static final String PrefKeyIsOnline = "isOnline";

    //ログ
    public static final String LogTag = "eclear";
    /**
     * Passed to ZzLog.setLogFlag when App is constructed, so it sets which log levels are printed.
     */
    public static final Integer LogFlag = ZzLog.LOG_FLAG_ERROR;

    //ニュース
    public static final String ApiNewsURL = "https://news.vendor.example/";

    public static final String ApiBaseURL = "https://account.vendor.example/";

    // アカウント連携URL
    public static final String AccountLinkageURL = "https://account.vendor.example/auth/index.php?controller=login&action=infoLine&lang={lang}&lparam={encryptedId}&hparam={hash}";

    /**
     * Google Analytics Tracking ID
     */
    public final static String GoogleAnalyticsTrackingID = "UA-XXXXXXXX-X";

    /**
     * 重さの単位：キログラム→ポンドへの変換比率
     */
    public final static double KgToPoundsRatio = 2.20462262;


    /**
     * 重さの単位：ポンド→キログラムへの変換比率
     */
    public final static double PoundsToKgRatio = 0.453592370;


    //----------------------------------------
    //  通知
    //----------------------------------------
    /**
     * Bluetoothの端末位置情報パーミッション未チェック
     * <p>通知による非同期チェック用
     */
    public final static String NotificationCheckLocationPermission = "CheckLocationPermission";
    /**
     * Bluetoothの有効化未チェック
     * <p>通知による非同期チェック用
     */
    public final static String NotificationCheckBluetoothPermission = "CheckBluetoothPermission";
    /**
     * 外部ストレージの読込・書込パーミッション未チェック
     * <p>通知による非同期チェック用
     */
    public final static String NotificationCheckExternalStoragePermission = "CheckExternalStoragePermission";

    /**
     * ログインモーダルダイアログ再表示
     * <p>通知による非同期チェック用
     */
    public final static String NotificationRequestLogin = "RequestLogin";

    //----------------------------------------
    //  QR読取り
    //----------------------------------------
    /**
     * QR読取モーダルダイアログ表示
     * <p>通知による非同期チェック用
     */
    public final static String NotificationRequestReadQR = "RequestReadQR";

}
