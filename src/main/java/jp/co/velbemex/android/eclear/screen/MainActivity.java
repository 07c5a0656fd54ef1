/*
 * Hosts the app's bundled HTML interface in a WebView and connects it to native features such as
 * QR scanning, SNS login, Bluetooth and location permission checks, and a news badge. The page
 * reaches native code through JavaScriptInterface, which is exposed as callbackHandler, and
 * through five local broadcasts registered in onCreate and removed in onDestroy. Native results go
 * back to the page either through evaluateJavascript on the main thread or through
 * JavaScriptInterface.instance. The permission checks are small state machines that leave the
 * activity for system prompts and resume through onActivityResult or onRequestPermissionsResult,
 * matched by request codes 4096, 100, 101, 3001 and 12288. News badge state and the time of the
 * last check are kept in default SharedPreferences, which setNewsbadge, execBadge and
 * onPageFinished all share.
 */
package jp.co.velbemex.android.eclear.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.velbemex.android.eclear.R;
import jp.co.velbemex.android.eclear.api.News.ApiNewsLastDate;
import jp.co.velbemex.android.eclear.api.user.ApiUserLogin;
import jp.co.velbemex.android.eclear.api.user.ApiUserRegister;
import jp.co.velbemex.android.eclear.api.user.ApiUserUpdate;
import jp.co.velbemex.android.eclear.common.App;
import jp.co.velbemex.android.eclear.common.AppConsts;
import jp.co.velbemex.android.eclear.common.BodyDataManager;
import jp.co.velbemex.android.eclear.common.Eclear;
import jp.co.velbemex.android.eclear.common.EclearLocalNotification;
import jp.co.velbemex.android.eclear.databinding.ActivityMainBinding;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.screen.WebViewActivity;
import jp.co.dorrato.zzlib.util.AppUtil;
import jp.co.dorrato.zzlib.util.DateUtil;
import jp.co.dorrato.zzlib.util.ZzUtil;
import jp.co.dorrato.zzlib.zzapi.ZzApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the layout, WebView, start URL and URL-loading policy to the WebViewActivity base
 * through its override hooks, and adds the native bridges on top.
 */
public class MainActivity extends WebViewActivity {

    /**
     * Set in setupContent; getWebView reads the WebView from it, so setupContent has to run before
     * anything that touches getWebView.
     */
    protected ActivityMainBinding mBinding;
    // SNSコールバック用
    private CallbackManager mFacebookCallbackManager;
    /**
     * Created by twitterLogin and never cleared afterwards, so once a Twitter login has been
     * started, onActivityResult hands every later activity result to this client.
     */
    private TwitterAuthClient mTwitterAuthClient;
    /**
     * Set by lineLogin just before it starts request 12288. onActivityResult uses it only for that
     * request code.
     */
    private LineLoginResultHandler mLineLoginResultHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The use-start date is saved and the receivers are registered on every creation;
        // onDestroy unregisters the same five receiver instances.
        super.onCreate(savedInstanceState);

        // アプリの使用開始日を保持
        App.saveStartingUseDate();
        // ローカルブロードキャストの登録
        registerLocalBroadcast();

        // ローカル通知からの起動の場合
        if(getIntent().hasExtra(EclearLocalNotification.IntentExtraKeyType)){
            // When the activity is cold-started from a local notification, the extra is already on
            // the launch intent, so onNewIntent does not see it and it has to be handled here.
            reloadScreen(getIntent());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the news badge each time the activity returns from the stopped state, for
        // example after the user switches back to the app.
        execBadge();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only when the window gains focus while the loaded URL contains easylink.html. In
        // that case the page is asked to read the Wi-Fi status again; losing focus and every other
        // page are ignored.
        String url = mWebView.getUrl();
        if (!hasFocus || !url.contains("easylink.html")) {
            return;
        }
        JavaScriptInterface.instance.execScript("eclear.getWifiStatus();");
    }

    /**
     * 指定の通知の画面へ遷移.
     */
    protected void reloadScreen(Intent intent){
        // A missing extra yields -1. Only the weight and exercise types match below; any other
        // value leaves the preferences untouched and skips the reload.
        int type = intent.getIntExtra(EclearLocalNotification.IntentExtraKeyType, -1);
        EclearLocalNotification.Type objType = new EclearLocalNotification.Type(type);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor editor = pref.edit();
        boolean isReload = false;
        if(objType.isEqual(EclearLocalNotification.Type.weight)){
            // commit writes synchronously, so lastActiveScreen is stored before loadURL reloads
            // the page in the branch below.
            editor.putString("lastActiveScreen","WeightManagementTop");
            editor.commit();
            isReload = true;
        }else if(objType.isEqual(EclearLocalNotification.Type.exercise)){
            editor.putString("lastActiveScreen","ExerciseTop");
            editor.commit();
            isReload = true;
        }
        if(isReload){
            // Reached only when one of the two notification types matched and a screen name was
            // stored.
            loadURL();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Called when the activity already exists and a notification or another intent brings it
        // to the front; it uses the same screen routing as a cold start.
        super.onNewIntent(intent);
        // 通知からの起動も同じくこちらで呼ばれる
        if (intent.hasExtra(EclearLocalNotification.IntentExtraKeyType)) {
            reloadScreen(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static back-reference so that JavaScriptInterface stops pointing at a
        // destroyed activity.
        JavaScriptInterface.linkedActivity = null;
        // ローカルブロードキャストの解除
        unregisterLocalBroadcast();
    }

    @Override
    protected void setupWebView()
    {
        super.setupWebView();
        // 言語設定
        setLanguage();
        // JavaScriptインターフェース
        JavaScriptInterface.setExecScriptCallback(new JavaScriptInterface.ExecScriptCallback(){
            public void exec(String script, ValueCallback<String> resultCallback) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public void run() {
                        mWebView.evaluateJavascript(script, resultCallback);
                    }
                });
            }
        });
        // linkedActivity is cleared in onDestroy. The page sees the bridge object under the name
        // callbackHandler.
        JavaScriptInterface.linkedActivity = this;
        mWebView.addJavascriptInterface(JavaScriptInterface.instance, "callbackHandler");

        mWebView.getSettings().setDomStorageEnabled(true);
        // Passing true also clears disk-cached files, so each setup loads the bundled pages and
        // other resources fresh.
        mWebView.clearCache(true);

        // スクリーンキーボード表示時はWebViewの下余白を調整する
        mWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Per-listener state: whether the keyboard was last seen as shown, and the height
            // difference last applied as a bottom margin.
            boolean mKeyboardShown = false;
            int mHeightDiff = 0;
            @Override
            public void onGlobalLayout() {
                // キーボードの表示・非表示の判断
                Rect r = new Rect();
                mWebView.getWindowVisibleDisplayFrame(r);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // 148dp is converted to pixels for the current display; at a density of 3.0 that
                // is 444 px. A gap at least this large is treated as an on-screen keyboard.
                int LIMIT_HEIGHT = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148, dm);
                // Root view height minus the visible frame height. For example, a root of 2400, a
                // frame top of 80 and a frame bottom of 1400 give 2400 - 1320 = 1080, which is at
                // least 444, so the keyboard counts as shown and the bottom margin becomes 1080 -
                // 80 = 1000.
                int heightDiff = mWebView.getRootView().getHeight() - (r.bottom - r.top);
                boolean isShown = heightDiff >= LIMIT_HEIGHT;

                // The margin is applied only when the gap has changed. Setting layout params
                // triggers another global layout, so repeating it with the same value would cause
                // needless relayouts.
                if (isShown && mHeightDiff != heightDiff) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
                    mlp.bottomMargin = heightDiff - r.top;
                    mWebView.setLayoutParams(mlp);
                    mHeightDiff = heightDiff;
                }
                // Acts only on a show/hide transition. On hide, the margin is reset, full screen
                // is restored, and mHeightDiff is set to 0 so that the next show applies its
                // margin even if the gap is the same as before.
                if (mKeyboardShown != isShown) {
                    if (!isShown) {
                        // 余白を戻す
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
                        mlp.bottomMargin = 0;
                        mWebView.setLayoutParams(mlp);

                        // 全画面表示にする
                        fullScreen();
                        mHeightDiff = 0;
                    }

                    mKeyboardShown = isShown;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are checked in this order: Twitter, Facebook, LINE, QR scan, and then the
        // Bluetooth enable request. A QR result returns early, so the Bluetooth branch never sees
        // it.
        super.onActivityResult(requestCode, resultCode, data);

        // SNSログインの結果
        if (mTwitterAuthClient != null){
            // Any activity result is passed to the Twitter client once a Twitter login has been
            // started.
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
        if (mFacebookCallbackManager != null && FacebookSdk.isFacebookRequestCode(requestCode)){
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            // Cleared after the first Facebook request-code result, so later results are not
            // routed into a login that has already finished.
            mFacebookCallbackManager = null;
        }
        // LINEログインの結果
        if (requestCode == 12288) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            mLineLoginResultHandler.onResult(result);
        }

        // The scanner integration returns null for request codes that are not its own. A non-null
        // result means the scan screen produced this result, whether it was read or cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // QR読取(キャンセルも含む)
        if (result != null) {
            // キャンセル時、カメラの権限がなければエラーを通知する
            if (resultCode == RESULT_CANCELED) {
                // A cancel without camera permission is first reported to the page as
                // showError(500). The cancel is then passed to notifyQRData like any other
                // outcome.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // エラー500をJavascriptへ返す
                    JavaScriptInterface.instance.execScript("showError(500)");
                }
            }
            // QR読取結果をJavascriptへ通知
            JavaScriptInterface.instance.notifyQRData(resultCode == RESULT_OK, resultCode == RESULT_CANCELED, result.getContents());
            return;
        }

        // BLE有効化要求の結果
        if(requestCode == 4096){
            // 4096 is the enable request from checkBluetoothPermission state 0. Approval resumes
            // at state 1 with true. Refusal shows an alert and then runs state 1 with false, which
            // reports false to the page.
            if(resultCode == RESULT_OK){
                // BLE有効化
                checkBluetoothPermission(1, true);
            }else{
                // アラート表示
                String OKString = getString(R.string.alert_button_ok);
                String messageString = getString(R.string.permission_required_ble);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(messageString)
                        .setPositiveButton(OKString, null)
                        .setCancelable(true)
                        .create()
                        .show();
                // BLE無効結果
                checkBluetoothPermission(1, false);
            }
        }
    }

    /**
     * 許可状態の変更時のコールバック
     * @param requestCode  requestCode
     * @param permission   permission
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        // Codes 100 (Bluetooth flow) and 101 (Wi-Fi flow) go on to the location-service check only
        // when the first result is a grant. A denial of either falls through to the alert branches
        // below.
        if(((requestCode == 100) || (requestCode == 101)) && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
            checkLocationEnabled(requestCode);
        }else if(requestCode == 3001){
            // grantResults[0] is PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). An empty array
            // is reported as -1, the same value as a denial. The storage receiver passes 0
            // directly when the permissions are already held.
            int ret = -1; // 結果がない場合は不正値として返す
            if(grantResults.length > 0){
                ret = grantResults[0];
            }
            // 権限チェックのコールバック
            BodyDataManager.shared.checkPermissionCallback(ret);
        }else if(requestCode == 100){
            // BLEアラート表示
            String OKString = getString(R.string.alert_button_ok);
            String messageString = getString(R.string.permission_required_location);
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(messageString)
                    .setPositiveButton(OKString, null)
                    .setCancelable(true)
                    .create()
                    .show();
        }else if(requestCode == 101){
            // WiFi情報取得アラート表示
            String OKString = getString(R.string.alert_button_ok);
            String messageString = getString(R.string.permission_required_location_wifi_ssid);
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(messageString)
                    .setPositiveButton(OKString, null)
                    .setCancelable(true)
                    .create()
                    .show();
        }
    }

    @Override
    protected void setupContent() {
        // ActivityMainBindingのインスタンス生成
        mBinding = DataBindingUtil.setContentView(this, getLayoutResourceId());
        // Gives the layout's data binding a reference to this activity.
        mBinding.setActivity(this);
    }

    @Override
    protected WebView getWebView() {
        // Depends on mBinding, which setupContent assigns.
        return mBinding.webView;
    }

    @Override
    public Integer getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    public Integer getWebViewId() {
        return R.id.webView;
    }

    @Override
    public Boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every URL itself; nothing is redirected to other
        // apps.
        return false;
    }

    @Override
    public Boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Same policy for the request-based overload: the WebView loads every request itself.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // アプリバージョン情報などを通知
        String appVer = AppUtil.getAppVersionName(App.getInstance());
        // Runs after every page load, so each newly loaded page receives eclear.appVer before the
        // badge check starts.
        mWebView.evaluateJavascript(String.format("eclear.appVer = '%s'", appVer), null);
        // バッジ表示のチェック処理
        setNewsbadge(()-> {
            // 戻り完了のコールバック
            mWebView.post(() -> {
                // Runs when setNewsbadge has finished, posted to the WebView's thread. A missing
                // flag is read as true, and the page receives it through
                // onNewsBadgeStatusOffCallback.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                boolean flag = pref.getBoolean(AppConsts.PrefKeyIsNewNewsData, true);
                String script = String.format("eclear.onNewsBadgeStatusOffCallback(%s)", flag);
                mWebView.evaluateJavascript(script, null);
            });
        });
    }

    // 言語設定
    protected void setLanguage(){
        // The whole user agent is replaced, not extended. It defaults to ECLEAR/en and is changed
        // only for ja, zh-CN, zh-TW and ko; a zh-HK device, for example, keeps ECLEAR/en.
        mWebView.getSettings().setUserAgentString("ECLEAR/en");
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        if(language.equals("ja")) mWebView.getSettings().setUserAgentString("ECLEAR/ja");
        else if (language.equals("zh") && country.equals("CN")) mWebView.getSettings().setUserAgentString("ECLEAR/zh-Hans");
        else if (language.equals("zh") && country.equals("TW")) mWebView.getSettings().setUserAgentString("ECLEAR/zh-Hant");
        else if (language.equals("ko")) mWebView.getSettings().setUserAgentString("ECLEAR/ko");
    }

    /**
     * Called exactly once per setNewsbadge call: synchronously when the news fetch is skipped,
     * otherwise from ApiNewsLastDate's finish callback.
     */
    public interface BadgeCallback{
        void complete();
    }

    // アイコンバッジの判断
    private void setNewsbadge(BadgeCallback callback){
        // Two stored flags track connectivity. While offline, the badge flag is raised early and
        // PrefKeyIsOnline is set. On the next online call, both are reset to false before the
        // dated check below runs.
        Date today = DateUtil.getTodayDate();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor editor = pref.edit();
        boolean canExec = true;

        // ネットワーク到達可能
        if(ZzUtil.canReachNetwork(getApplicationContext())){
            // PrefKeyIsOnline is set only in the offline branch, so true here means this is the
            // first online check after an offline one.
            boolean oldOnlineFlag =  pref.getBoolean(AppConsts.PrefKeyIsOnline, false);
            // 再接続
            if(oldOnlineFlag){
                // バッジ状態と再接続フラグをリセット
                editor.putBoolean(AppConsts.PrefKeyIsNewNewsData, false);
                editor.putBoolean(AppConsts.PrefKeyIsOnline, false);
                editor.commit();
            }
        }// ネットワーク到達不可
        else{
            // Offline with no badge: the badge flag is set and the reconnect flag is marked in a
            // single commit. If the badge is already set, neither flag changes.
            boolean isBadge =  pref.getBoolean(AppConsts.PrefKeyIsNewNewsData, false);
            if(!isBadge){
                // バッジの早期設定
                editor.putBoolean(AppConsts.PrefKeyIsNewNewsData, true);
                // 次回検索のための新（再）接続フラグ
                editor.putBoolean(AppConsts.PrefKeyIsOnline, true);
                editor.commit();
            }
        }

        // The pattern has no time zone or locale, so the stored string is local wall-clock time,
        // and it is parsed back with the same formatter.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentLocalDateStr = sdf.format(today);

        // 記録されている時刻から24時間以上たっているかチェック
        if(pref.getString(AppConsts.PrefKeyTodayLocalDate, null) != null){
            String localDateStr = pref.getString(AppConsts.PrefKeyTodayLocalDate, null);
            Date targetDate = new Date();
            try {
                // If parsing fails, targetDate keeps the current time from new Date(), so the
                // midnight computed below is tomorrow's.
                targetDate = sdf.parse(localDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // 記録日時の翌日0時
            Calendar cal = Calendar.getInstance();
            // Moves to the start of the day after the recorded time. For example, a check recorded
            // at 15:30 on day D gives 00:00 on day D+1.
            cal.setTime(targetDate);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date nextDayStart = cal.getTime();

            // ネット接続中しか更新できないので、記録日時更新も同じくここで行う
            if(ZzUtil.canReachNetwork(getApplicationContext())){
                // 現在時刻と記録日時の翌日0時との差分（秒）
                long timeDiff = (today.getTime() - nextDayStart.getTime()) / 1000;
                // 24時間(3600 * 24 = 86400)以上たっているか判断
                if((timeDiff >= 86400) || (timeDiff == 0)){
                    canExec = true;
                }else{
                    canExec = false;
                }
                // The record is overwritten on every online call, even when the fetch is skipped,
                // so the waiting period counts from the most recent online check.
                editor.putString(AppConsts.PrefKeyTodayLocalDate, currentLocalDateStr);
                editor.commit();
            }else{
                // Offline with an existing record: nothing is fetched and the record is left
                // unchanged.
                canExec = false;
            }
        }else{
            // 記録日時がなければ自動的に更新コード実行OKとする
            if(ZzUtil.canReachNetwork(getApplicationContext())){
                // ネット接続中しか更新できないので、記録日時更新も同じくここで行う
                editor.putString(AppConsts.PrefKeyTodayLocalDate, currentLocalDateStr);
                // First online run with no record: the current time is stored, and canExec stays
                // true, so the news date is fetched at once.
                editor.commit();
            }else{
                // Offline and no record yet: the fetch is skipped and nothing is stored, so the
                // next online call is again treated as a first run.
                canExec = false;
            }
        }

        if(canExec){
            // The completion callback is invoked only from finishCallBack here, so the caller's
            // work waits until the news request finishes.
            ApiNewsLastDate.getLastDate(
                    new ApiNewsLastDate.ApiNewsLastDateCallBack(){
                        public void finishCallBack() {
                            // コールバック
                            callback.complete();
                        }
                    }
            );
        }else{
           callback.complete();
        }
    }

    // ニュースのバッジを更新、表示
    void execBadge(){
        // After the check, the stored badge flag is read (a missing flag counts as true) and
        // pushed to the page through JavaScriptInterface.setBadge.
        setNewsbadge(()-> {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            boolean isBadge = pref.getBoolean(AppConsts.PrefKeyIsNewNewsData, true);
            JavaScriptInterface.instance.setBadge(isBadge);
        });
    }

    /**
     * requestCode 100 continues the Bluetooth flow and 101 the Wi-Fi flow. Below Android 6.0,
     * location services are not checked and the matching flow reports true.
     */
    protected void checkLocationEnabled(int requestCode){
        // Android 6.0未満は位置情報の有効判定を行わない
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            if(requestCode == 100) {
                checkBluetoothPermission(-1, true);
            }else if(requestCode == 101){
                checkLocationPermission(-1, true);
            }
        }else {
            // The service counts as enabled when either GPS or the network provider is on. Only
            // when both are off is a dialog shown or false reported.
            LocationManager lm = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
            // 2つのロケーションソースのいずれかが有効な場合は、位置情報の有効表示
            boolean isEnabledGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isEnabledNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(!isEnabledGps && !isEnabledNetwork){
                // In the Wi-Fi flow on 8.1 and later, the dialog has no settings button. On
                // earlier versions, false is reported to the page with no dialog.
                if(requestCode == 101){
                    // アンドロイド8.1以降は、WiFiのSSID情報取得に位置情報サービスの有効化が必要
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                        showLocationNoticeDialog(getString(R.string.location_off_message2), false);
                    }else{
                        checkLocationPermission(-1, false);
                    }
                }else{
                    // In the Bluetooth flow, the dialog offers a button that opens the system
                    // location settings.
                    showLocationNoticeDialog(getString(R.string.location_off_message), true);
                }
            }else{
                // With location services on, the matching flow reports true to the page.
                if(requestCode == 101){
                    checkLocationPermission(-1, true);
                }else {
                    checkBluetoothPermission(-1, true);
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside or pressing back, so the user has to
     * press a button. The close button has no listener and just dismisses it.
     */
    private void showLocationNoticeDialog(String message, Boolean presentSettingButton){
        String closeButton = getString(R.string.location_off_button_close);
        String settingButton = getString(R.string.location_off_button_setting);
        // 位置情報許可の条件未達成
        AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
        ad.setMessage(message);
        ad.setCancelable(false);
        ad.setNegativeButton(closeButton, null);
        if(presentSettingButton){
            // 位置情報の設定画面への導線
            ad.setPositiveButton(settingButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
        }

        AlertDialog dialog = ad.create();
        // A dialog's buttons exist only after show, so it is shown before getButton is called to
        // turn off all-caps text.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false); // 各ボタンに大文字無しの設定をする
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.show();
    }

    /**
     * ローカルブロードキャストの登録処理
     */
    protected void registerLocalBroadcast(){
        // QR読取
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(
                mRequestReadQRBroadcastReceiver,
                new IntentFilter(AppConsts.NotificationRequestReadQR)
        );
        // SNS登録/ログイン処理
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(
                mRequestLoginBroadcastReceiver,
                new IntentFilter(AppConsts.NotificationRequestLogin)
        );
        // External パーミッションチェック
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(
                mCheckExternalStoragePermissionBroadcastReceiver,
                new IntentFilter(AppConsts.NotificationCheckExternalStoragePermission)
        );
        // Bluetoothパーミッションチェック
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(
                mCheckBluetoothPermissionBroadcastReceiver,
                new IntentFilter(AppConsts.NotificationCheckBluetoothPermission)
        );
        // 位置情報（WiFi）セキュリティ許可状態のチェック
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(
                mCheckLocationPermissionBroadcastReceiver,
                new IntentFilter(AppConsts.NotificationCheckLocationPermission)
        );
    }

    /**
     * ローカルブロードキャストの解除処理
     */
    protected void unregisterLocalBroadcast(){
        // Removes the same five receiver instances that registerLocalBroadcast added. Each must be
        // the identical object, which is why they are held in fields.
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(
                mRequestReadQRBroadcastReceiver
        );
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(
                mRequestLoginBroadcastReceiver
        );
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(
                mCheckExternalStoragePermissionBroadcastReceiver
        );
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(
                mCheckBluetoothPermissionBroadcastReceiver
        );
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(
                mCheckLocationPermissionBroadcastReceiver
        );
    }

    /**
     * QR読取のブロードキャストレシーバ
     */
    private BroadcastReceiver mRequestReadQRBroadcastReceiver  = new BroadcastReceiver() {
        // Starts a scan with CaptureActivityAnyOrientation and a locked orientation. The scan
        // result comes back through onActivityResult, where parseActivityResult picks it out.
        @Override
        public void onReceive(Context context, Intent intent) {
            IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
            integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
            integrator.setOrientationLocked(true); // 画面の向きを固定
            integrator.initiateScan();
        }
    };

    /**
     * SNS登録/ログインのブロードキャストレシーバ
     */
    private BroadcastReceiver mRequestLoginBroadcastReceiver  = new BroadcastReceiver() {
        // The type extra chooses the provider; null or unknown values do nothing. Each provider is
        // logged out before its login starts, so the login begins without a leftover session.
        @Override
        public void onReceive(Context context, Intent intent) {
            String snsType = intent.getStringExtra("type");

            // 一度ログアウトしてからログインを行う
            if(TextUtils.equals(snsType, "facebook")) {
                facebookLogout();
                facebookLogin(new FacebookLoginCallback());
            }else if(TextUtils.equals(snsType, "twitter")){
                twitterLogout();
                twitterLogin(new TwitterLoginCallback());
            }else if(TextUtils.equals(snsType, "line")){
                lineLogout();
                lineLogin(new LineLoginCallback());
            }
        }
    };

    /**
     * 外部ストレージ・アクセス権チェックのブロードキャストレシーバ
     */
    private BroadcastReceiver mCheckExternalStoragePermissionBroadcastReceiver  = new BroadcastReceiver() {
        // If both storage permissions are already held, the callback receives 0 at once. Otherwise
        // request 3001 is made, and onRequestPermissionsResult passes on its result.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // 権限はすでに付与されている
                BodyDataManager.shared.checkPermissionCallback(0);
            } else {
                // 権限は現在許可されていない
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 3001);
            }
        }
    };

    // Bluetooth権限チェック要求
    private BroadcastReceiver mCheckBluetoothPermissionBroadcastReceiver = new BroadcastReceiver() {
        // Starts the Bluetooth check at state 0.
        @Override
        public void onReceive(Context context, Intent intent) {
            checkBluetoothPermission(0, false);
        }
    };

    // 位置情報(WiFi)権限チェック要求
    private BroadcastReceiver mCheckLocationPermissionBroadcastReceiver = new BroadcastReceiver() {
        // Starts the Wi-Fi location check at state 0.
        @Override
        public void onReceive(Context context, Intent intent) {
            checkLocationPermission(0, false);
        }
    };

    /**
     * Bluetooth権限状態の確認
     * @param state    処理ステート
     * @param granted　処理内の許可結果
     */
    private void checkBluetoothPermission(int state, boolean granted){
        // States: -1 reports granted to the page, 0 starts the check, 1 continues after Bluetooth
        // is enabled. Trace: state 0 with Bluetooth off leads to request 4096, then
        // onActivityResult calls state 1; state 1 true without fine location leads to request 100,
        // then onRequestPermissionsResult calls checkLocationEnabled(100), then state -1. An
        // unsupported device gets only an alert.
        if(state == -1) {
            // イベントポスト
            String js;
            if (granted) {
                js = String.format("eclear.checkBluetoothPermissionCallback(%s);", "true");
            } else {
                js = String.format("eclear.checkBluetoothPermissionCallback(%s);", "false");
            }
            mWebView.evaluateJavascript(js, null);
        }else if(state == 0) {
            // State 0 判定開始
            // サポートの有無
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // サポート対象外の端末
                String OKString = getString(R.string.alert_button_ok);
                String messageString = getString(R.string.unsupported_ble);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(messageString)
                        .setPositiveButton(OKString, null)
                        .setCancelable(true)
                        .create()
                        .show();
            }else {
                // BLE有効化
                if(!Eclear.sharedInstance.mBluetoothAdapter.isEnabled()) {
                    // BLE許可の問い合わせ
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 4096);
                }else{
                    checkBluetoothPermission(1, true);
                }
            }
        }else if(state == 1){
            // BLE有効化の結果を受けて次のステップへ
            if(granted) {
                // 位置情報の許可判定
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // 許可が出てない場合は許可を促す
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                } else {
                    // Service ON判定
                    checkLocationEnabled(100);
                }
            }else{
                // 不許可の通知
                checkBluetoothPermission(-1, false);
            }
        }
    }

    /**
     * Location権限状態の確認（WiFiセキュリティの利用）
     * @param state 処理ステート
     * @param granted　処理内の許可結果
     */
    private void checkLocationPermission(int state, boolean granted){
        // State -1 reports to the page; every other state starts the check. On 8.1 and later, fine
        // location is requested under code 101 if it is missing, then location services are
        // checked; earlier versions report true at once.
        if(state == -1) {
            // イベントポスト
            String js;
            if (granted) {
                js = String.format("eclear.checkLocationPermissionCallback(%s);", "true");
            } else {
                js = String.format("eclear.checkLocationPermissionCallback(%s);", "false");
            }
            mWebView.evaluateJavascript(js, null);
        }else{
            // Android8.1以降は、WiFi情報の取得に位置情報の権限（許可状態）が必須となる。
            // 許可状態の問い合わせ
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1){
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // 許可が出てない場合は許可を促す
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                }else{
                    // 位置情報許可済み
                    checkLocationEnabled(101);
                }
            }else{
                // 位置情報の許可判定不要な機種
                checkLocationPermission(-1, true);
            }
        }
    }

    // SNSハンドル
    protected void facebookLogout(){
        // Called by the login receiver before facebookLogin, so the next attempt starts without an
        // existing Facebook login.
        LoginManager.getInstance().logOut();
    }

    protected void facebookLogin(final SNSLoginCallback callback){
        // The callback is registered on the shared LoginManager with a new manager.
        // onActivityResult delivers the login result through this manager and then drops it.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        List<String> readPermissions = Arrays.asList("public_profile", "email");
        LoginManager.getInstance().registerCallback(
                mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if(loginResult == null) {
                            callback.onFailed();
                            return;
                        }
                        final AccessToken token = loginResult.getAccessToken();
                        if(token == null) {
                            callback.onFailed();
                            return;
                        }
                        GraphRequest request = GraphRequest.newMeRequest(
                                token,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // 取得したプロフィール情報を処理する
                                        String id = object.optString("id", "");
                                        String name = object.optString("name", "");
                                        callback.onSucceeded(name, id, token.getToken());
                                    }
                                }
                        );
                        Bundle param = new Bundle();
                        param.putString("fields", "id,name,link"); // 取得情報の指定
                        request.setParameters(param);
                        // Runs asynchronously; onCompleted forwards the profile to the SNS
                        // callback, which starts registration.
                        request.executeAsync();
                    }
                    @Override
                    public void onCancel() {
                        ZzLog.d("Facebook login : onCancel");
                        callback.onCancel();
                    }
                    @Override
                    public void onError(FacebookException exception) {
                        ZzLog.d("Facebook login : onError. " + exception.toString());
                        callback.onFailed();
                    }
                }
        );
        // 権限を要求し、結果はcallbackManager経由で登録したコールバックへ戻る
        LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, readPermissions);
    }

    protected void twitterLogout(){
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    protected void twitterLogin(final SNSLoginCallback callback){
        // twitterのログイン画面を開く
        mTwitterAuthClient = new TwitterAuthClient();
        // An active session is reused and reported at once without opening the Twitter screen.
        // Otherwise authorize opens it and reports back through onActivityResult.
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if(session == null) {
            mTwitterAuthClient.authorize(this, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    // Twitterの認証処理が走った場合
                    String userName = result.data.getUserName();
                    String userId = String.valueOf(result.data.getUserId());
                    String token = result.data.getAuthToken().token;
                    callback.onSucceeded(userName, userId, token);
                }

                @Override
                public void failure(TwitterException e) {
                    // 認証処理をキャンセルした場合
                    if(e.getMessage().endsWith("canceled.")){
                        callback.onCancel();
                    }else {
                        callback.onFailed();
                    }
                }
            });
        } else {
            // 既にtwitter認証済みの場合
            String userName = session.getUserName();
            String userId = String.valueOf(session.getUserId());
            callback.onSucceeded(userName, userId, session.getAuthToken().toString());
        }
    }

    /**
     * LINE needs no logout step before a new login here.
     */
    protected void lineLogout() {
        // nop
    }

    protected void lineLogin(final SNSLoginCallback callback) {
        mLineLoginResultHandler = new LineLoginResultHandler(callback);
        // Uses web login instead of the LINE app. The result comes back as request 12288, which
        // onActivityResult passes to the handler stored above.
        Intent loginIntent = LineLoginApi.getLoginIntentWithoutLineAppAuth(this, getString(R.string.line_channel_id));
        startActivityForResult(loginIntent, 12288);
    }

    @Override
    protected String getFirstURLString()
    {
        // The start page is the bundled asset index.html, not a remote address.
        return "file:///android_asset/HtmlContents/index.html";
    }

    // SNSの処理コールバック（ログイン処理の内容が違うだけ）
    public interface SNSLoginCallbackInterface {
        /**
         * Receives the display name, provider user ID and access token. These are later sent to
         * the register, login and update APIs.
         */
        void onSucceeded(String userName, String userId, String token);
        void onFailed(); // https通信未接続など
        void onCancel();
    }

    // 抽象クラス
    public abstract class SNSLoginCallback implements SNSLoginCallbackInterface {
        /**
         * Filled by onSucceeded and read by registerAndLogin, login and update, which run in
         * sequence through their API callbacks.
         */
        protected String mName;
        protected String mId;
        protected String mToken;
        // コールバック
        @Override
        public void onSucceeded(String name, String id, String token){
            // The values are stored before the register call, because the API callbacks read them
            // later rather than receiving them as arguments.
            mName = name;
            mId = id;
            mToken = token;
            registerAndLogin();
        }

        @Override
        public void onFailed() {
            // The page receives (false, 0) for a failure, (false, 1) for a cancel and (true, 0)
            // for a successful login.
            JavaScriptInterface.instance.notifySnsLoginResult(false, 0);
        }

        @Override
        public void onCancel() {
            // キャンセルした場合
            JavaScriptInterface.instance.notifySnsLoginResult(false, 1);
        }

        /**
         * Returns facebook, twitter or line; these exact strings choose which ID and token fields
         * the register, login and update steps use.
         */
        abstract public String getType();

        // 会員登録・ログイン
        protected void registerAndLogin(){
            // 会員登録
            String type = getType();
            // If the type is not one of the three strings, no SNS information is set on the
            // parameters.
            ApiUserRegister.Param param = new ApiUserRegister.Param();
            if(type.equals("facebook")) {
                param.setFacebookInfo(mName, mId, mToken);
            }else if(type.equals("twitter")) {
                param.setTwitterInfo(mName, mId, mToken);
            }else if(type.equals("line")) {
                param.setLineInfo(mName, mId, mToken);
            }
            new ApiUserRegister(param)
                    .succeeded(new ZzApi.onSucceededCallback() {
                        @Override
                        public void succeeded(ZzApiResponse response) {
                            if (!(response instanceof ApiUserRegister.Response)) {
                                return;
                            }
                            ApiUserRegister.Response r = (ApiUserRegister.Response)response;
                            r.parse();
                            // Error code 805 is treated like success, so a user who is already
                            // registered continues to login just like a new registration.
                            if ((r.errorCode == 0) || (r.errorCode == 805)) {
                                // NOERROR / 既に登録済ユーザー
                                login();
                            } else {
                                // ログイン失敗
                                onFailed();
                            }
                        }
                    })
                    .failed(new ZzApi.onFailedCallback() {
                        @Override
                        public void failed(ZzApiResponse response) {
                            onFailed();
                        }
                    })
                    .exec();
        }

        protected void login(){
            String type = getType();
            // login
            ApiUserLogin.Param param = new ApiUserLogin.Param();
            // Login sends only the provider's user ID, not the token.
            if(type.equals("facebook")) param.setFacebookId(mId);
            else if(type.equals("twitter")) param.setTwitterId(mId);
            else if(type.equals("line")) param.setLineId(mId);

            new ApiUserLogin(param)
                    .succeeded(new ZzApi.onSucceededCallback() {
                        @Override
                        public void succeeded(ZzApiResponse response) {
                            if (!(response instanceof ApiUserLogin.Response)) {
                                return;
                            }
                            ApiUserLogin.Response r = (ApiUserLogin.Response) response;
                            r.parse();
                            if (r.hasError()) {
                                onFailed();
                            } else {
                                try {
                                    update(r);
                                } catch ( JSONException e ) {
                                    onFailed();
                                }
                            }
                        }
                    })
                    .failed(new ZzApi.onFailedCallback() {
                        @Override
                        public void failed(ZzApiResponse response) {
                            onFailed();
                        }
                    })
                    .exec();
        }

        protected void update(ApiUserLogin.Response r) throws JSONException {
            // 更新用のJsonや変数準備
            JSONObject userInfo = r.jsonData.optJSONObject("content");
            ApiUserUpdate.Param updateParam = null;
            String type = getType();

            if(type.equals("facebook")) {
                if(!userInfo.optString("facebook_id").equals(mId) || !userInfo.optString("token_f").equals(mToken) || !userInfo.optString("user_name").equals(mName) ) {
                    updateParam = new ApiUserUpdate.Param();
                    updateParam.facebook_id = mId;
                    updateParam.token_f = mToken;
                    updateParam.user_name = mName;
                    userInfo.put("facebook_id", mId);
                    userInfo.put("token_f", mToken);
                    userInfo.put("user_name", mName);
                }
            } else if(type.equals("twitter")) {
                if(!userInfo.optString("twitter_id").equals(mId) || !userInfo.optString("token_t").equals(mToken) || !userInfo.optString("user_name").equals(mName) ) {
                    updateParam = new ApiUserUpdate.Param();
                    updateParam.twitter_id = mId;
                    updateParam.token_t = mToken;
                    updateParam.user_name = mName;
                    userInfo.put("twitter_id", mId);
                    userInfo.put("token_t", mToken);
                    userInfo.put("user_name", mName);
                }
            } else if(type.equals("line")) {
                if (!userInfo.optString("line_id").equals(mId) || !userInfo.optString("token_l").equals(mToken) || !userInfo.optString("user_name").equals(mName)) {
                    updateParam = new ApiUserUpdate.Param();
                    updateParam.line_id = mId;
                    updateParam.token_l = mToken;
                    updateParam.user_name = mName;
                    userInfo.put("line_id", mId);
                    userInfo.put("token_l", mToken);
                    userInfo.put("user_name", mName);
                }
            }

            // Nothing differs, so the login result is saved and synced directly, and success is
            // reported.
            if(updateParam == null) {
                App.saveUserInfo(userInfo);
                App.syncUserProfileWithAccount();

                // ログイン成功の通知
                JavaScriptInterface.instance.notifySnsLoginResult(true, 0);
            } else {
                // 更新
                updateParam.user_id = userInfo.optString("user_id");

                // The update carries the user_id from the login content. The edited userInfo is
                // saved locally only after the update succeeds; an error response or a failed call
                // reports failure instead.
                new ApiUserUpdate(updateParam)
                        .succeeded(new ZzApi.onSucceededCallback() {
                            @Override
                            public void succeeded(ZzApiResponse response) {
                                if (!(response instanceof ApiUserUpdate.Response)) {
                                    return;
                                }
                                ApiUserUpdate.Response r = (ApiUserUpdate.Response)response;
                                r.parse();
                                if (r.hasError()) {
                                    onFailed();
                                } else {
                                    App.saveUserInfo(userInfo);
                                    App.syncUserProfileWithAccount();

                                    // ログイン成功の通知
                                    JavaScriptInterface.instance.notifySnsLoginResult(true, 0);
                                }
                            }
                        })
                        .failed(new ZzApi.onFailedCallback() {
                            @Override
                            public void failed(ZzApiResponse response) {
                                onFailed();
                            }
                        })
                        .exec();
            }
        }
    }

    // Facebook
    public class FacebookLoginCallback extends SNSLoginCallback {
        public String getType(){
            // Must match the facebook string tested in registerAndLogin, login and update.
            return "facebook";
        }
    }

    // Twitter
    public class TwitterLoginCallback extends SNSLoginCallback {
        public String getType(){
            // Must match the twitter string tested in registerAndLogin, login and update.
            return "twitter";
        }
    }

    // Line
    public class LineLoginCallback extends SNSLoginCallback {
        public String getType(){
            // Must match the line string tested in registerAndLogin, login and update.
            return "line";
        }
    }

    /**
     * Holds the callback from lineLogin until onActivityResult delivers request 12288. It then
     * maps SUCCESS to success, CANCEL to cancel and any other code to failure.
     */
    public class LineLoginResultHandler {
        private SNSLoginCallback mLineLoginCallback;
        public LineLoginResultHandler (SNSLoginCallback callback) {
            mLineLoginCallback = callback;
        }
        public void onResult(LineLoginResult result) {
            LineApiResponseCode responseCode = result.getResponseCode();
            if (responseCode == LineApiResponseCode.SUCCESS) {
                String userName = result.getLineProfile().getDisplayName();
                String userId = result.getLineProfile().getUserId();
                // The token comes from the login credential's access token. The name and ID come
                // from the LINE profile in the same result.
                String token = result.getLineCredential().getAccessToken().getAccessToken();
                mLineLoginCallback.onSucceeded(userName, userId, token);
            } else if (responseCode == LineApiResponseCode.CANCEL) {
                mLineLoginCallback.onCancel();
            } else {
                mLineLoginCallback.onFailed();
            }
        }
    }
}
