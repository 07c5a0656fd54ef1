/*
 * Registers a body composition meter from the web page. start either joins the meter to Wi-Fi
 * through EasyLinkWrapper, then polls the activation status and registers it, or registers right
 * away. Outcomes reach page scripts through JavaScriptInterface, and a successful device is saved
 * through App. A separate mDNS search for the EasyLink service reports each newly seen MAC to the
 * page once. All state lives on the shared instance, and register and checkActivated read mParam,
 * which start sets.
 */
package jp.co.velbemex.android.eclear.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.fogcloud.sdk.mdns.api.MDNS;
import io.fogcloud.sdk.mdns.helper.SearchDeviceCallBack;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.velbemex.android.eclear.api.device.ApiScaleDeviceRegister;
import jp.co.velbemex.android.eclear.api.device.ApiScaleGetActivateStatus;
import jp.co.velbemex.android.eclear.screen.JavaScriptInterface;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.zzapi.ZzApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体組成計の登録ユーティリティクラス。
 * <p>EasyLinkによるWi-Fi接続、有効化状態の確認、デバイス登録、登録済みデバイスの検索を行います
 */
public class BodyCompositionMeterRegistration {


    /**
     * 体組成計のステータス値
     */
    public final static int StatusSearchingDevice = 1;
    /**
     * setStatus acts only on StatusFoundDevice, StatusStartEasyLink and
     * StatusRegistrationSucceeded; other values show nothing.
     */
    public final static int StatusStopSearchingDevice = 2;
    public final static int StatusFoundDevice = 3;
    public final static int StatusSearchDeviceTimeout = 4;
    public final static int StatusStartEasyLink = 10;
    public final static int StatusStopEasyLink = 11;
    public final static int StatusRegister = 10;
    public final static int StatusRegistrationSucceeded = 100;

    public final static int ErrorCodeNone = 0;
    public final static int ErrorCodeEasyLinkTimeout = 1;
    public final static int ErrorCodeCheckActivate = 2;
    public final static int ErrorCodeCheckActivateTimeout = 3;
    public final static int ErrorCodeInvalidDevice = 4;
    public final static int ErrorCodeRegister = 5;
    public final static int ErrorCodeCheckRegister = 6;

    /**
     * Polls every 3 s for up to 20 attempts, about 60 s; even the first check waits one interval.
     */
    public final static long checkActivationStatusInterval = 3 * 1000;      // 3秒
    public final static long checkActivationStatusLimitCount = 20;          // 約60秒間

    public static final String serviceInfo = "_easylink._tcp.local.";
    /**
     * Single shared instance whose fields hold the state of the current run and the current
     * search.
     */
    public static final BodyCompositionMeterRegistration shared = new BodyCompositionMeterRegistration();

    protected EasyLinkWrapper mEasyLinkWrapper;
    protected Param mParam;
    protected JavaScriptInterface mJavaScriptInterface;
    protected JSONObject mFoundDevice;
    protected MDNS mMdns;
    /**
     * Set by startSearchRegisteredDevice and cleared by stopSearchRegisteredDevice; results that
     * arrive while it is false are ignored.
     */
    private boolean mSearchingRegisteredDevice = false;
    /**
     * Keyed by MAC so each device is reported to the page only once per search.
     */
    protected Map<String, JSONObject> mRegisteredDevices = new HashMap<String, JSONObject>();
    /**
     * Becomes true on the first EasyLink success, so later successes start no second flow and a
     * later timeout is ignored.
     */
    protected Boolean mFoundDeviceFlg = false;


    /**
     * Each override only delegates to the base class; subclasses replace just the methods they
     * need.
     */
    private abstract class DeviceFoundCallback extends SearchDeviceCallBack {
        @Override
        public void onSuccess(int reqID, String taskID) {
            super.onSuccess(reqID, taskID);
        }

        @Override
        public void onFailure(int reqID, String taskID) {
            super.onFailure(reqID, taskID);
        }

        @Override
        public void onDevicesFind(int reqID, JSONArray deviceArray) {
            super.onDevicesFind(reqID, deviceArray);
        }
    }

    private DeviceFoundCallback mRegisteredDeviceFoundCallback = new DeviceFoundCallback() {
        @Override
        public void onDevicesFind(int reqID, JSONArray deviceArray) {
            super.onDevicesFind(reqID, deviceArray);
            // Only the first entry of each batch is examined.
            if (!mSearchingRegisteredDevice || deviceArray.length() == 0){
                return;
            }
            JSONObject device = deviceArray.optJSONObject(0);
            String mac = device.optString("MAC", "");
            ZzLog.i("登録<済>デバイス検出 : " + mac);

            if (TextUtils.isEmpty(mac)){
                return;
            }

            // A MAC already in the map is skipped until clearRegisteredDevices or a new search
            // empties it.
            JSONObject deviceInfo = mRegisteredDevices.get(mac);
            if (deviceInfo != null) {
                return;
            }

            mRegisteredDevices.put(mac, device);

            //----------------------
            // コールバック
            //----------------------
            JSONObject json = new JSONObject();
            try {
                json.put("macAddress", mac);
                // For a MAC "X" the page runs
                // eclear.onFoundBodyCompositionMeterCallback({"macAddress":"X"}).
                mJavaScriptInterface.execScript(String.format("eclear.onFoundBodyCompositionMeterCallback(%s)", json.toString()));
            } catch (JSONException e) {
            }

        }
    };



    // Interface
    public interface ExecCallback {
        void succeeded();
        void failed(int errorCode);
    }

    /**
     * failed receives one of the ErrorCode constants above.
     */
    public interface CheckActivatedCallback {
        void succeeded();
        void failed(int errorCode);
    }

    public interface CheckRegistrationCallback {
        void succeeded();
        void failed(int errorCode);
    }

    public interface RegisterCallback {
        void succeeded();
        void failed(int errorCode);
    }

    /**
     * 処理に必要なパラメータ
     */
    public static class Param {
        public JSONObject userInfo;
        public String macAddress;
        public String ssid;
        public String wifiPass;
        public String userNo;

        /**
         * Returns "" when userInfo is null or has no user_id.
         */
        public String getUserId() {
            if (this.userInfo != null) {
                return userInfo.optString("user_id", "");
            }
            return "";
        }
    }

    public void start(Param param, JavaScriptInterface javaScriptInterface, Boolean withoutActivation) {


        // Results of a previous run are cleared so they cannot block or feed this one.
        mParam = param;
        mJavaScriptInterface = javaScriptInterface;
        mFoundDeviceFlg = false;
        mFoundDevice = null;

        //登録端末の探索を停止する。
        stopSearchRegisteredDevice();

        // This path skips EasyLink and activation and registers mParam.macAddress directly.
        if (withoutActivation){
            //----------------------
            // 有効化確認なしでデバイス登録
            //----------------------
            setStatus(StatusFoundDevice);
            registrationFlowWithoutCheckActivation();
        }
        else {
            //EasyLink → Activation → register
            //----------------------
            // EasyLink開始
            //----------------------
            setStatus(StatusStartEasyLink);
            // Any earlier EasyLink run is stopped before it is replaced, so two runs do not report
            // into the same flow.
            if (mEasyLinkWrapper != null) {
                mEasyLinkWrapper.stop();
            }

            mEasyLinkWrapper = new EasyLinkWrapper(mParam.ssid, mParam.wifiPass,mEasyLinkWrapperCallback);
            mEasyLinkWrapper.start();
        }
    }

    /**
     * デバイスが検出されたときのメソッド
     */
    private void onFoundDevice(JSONObject deviceInfo) {

        // Only the first found device starts a registration flow.
        if (mFoundDeviceFlg) {
            return;
        }

        mFoundDeviceFlg = true;
        mFoundDevice = deviceInfo;

        setStatus(StatusFoundDevice);
        registrationFlow();
    }

    /**
     * デバイスの登録に成功したときのメソッド
     */
    private void onRegistrationSucceeded() {
        //保存
        saveDevice();

        ZzLog.i("onRegistrationSucceeded");

        // The device is saved before the page is told, so a reload in the success callback can
        // already read it.
        setStatus(StatusRegistrationSucceeded);
        mJavaScriptInterface.execScript("eclear.onSucceededBcmRegistrationCallback()");
    }

    /**
     * デバイスの登録に失敗したときの通知メソッド
     *
     * @param errorCode エラーコード
     */
    private void onRegistrationFailed(int errorCode) {

        ZzLog.i("onRegistrationFailed : code = " + errorCode);

        // The page gets no error code; errorCode is only logged.
        mJavaScriptInterface.execScript("eclear.onFailedBcmRegistrationCallback()");
    }

    /**
     * 検出したデバイス情報にユーザー番号を付けて保存します。
     */
    private void saveDevice() {
        try {
            // putOpt skips a null userNo; if no device was found, the NullPointerException is
            // caught and nothing is saved.
            mFoundDevice.putOpt("UN", mParam.userNo);
            App.saveBodyCompositionMeterInfo(mFoundDevice);
        } catch (JSONException | NullPointerException e) {
        }
    }


    private EasyLinkWrapper.EasyLinkWrapperCallback mEasyLinkWrapperCallback = new EasyLinkWrapper.EasyLinkWrapperCallback() {
        @Override
        public void onSucceeded(JSONObject deviceInfo) {
            //インスタンス取得
            ZzLog.i("Device info from EasyLink : " + deviceInfo.toString());
            onFoundDevice(deviceInfo);
        }

        @Override
        public void onFailed(int errorCode) {
            //失敗
            ZzLog.i("EasyLink 実行タイムアウト");
            // Only a timeout before any device was found ends the flow; other codes are only
            // logged.
            if (errorCode == ErrorCodeEasyLinkTimeout && !mFoundDeviceFlg) {
                onRegistrationFailed(ErrorCodeEasyLinkTimeout);
            }
        }
    };

    /**
     * ステータスに応じたインジケーターを表示します。
     */
    private void setStatus(int status) {

        switch (status) {

            case StatusFoundDevice:
                mJavaScriptInterface.showIndicator("体組成計を登録しています", "80vw", "50vw", true);
                break;

            case StatusStartEasyLink:
                mJavaScriptInterface.showIndicator("体組成計をWi-Fiに接続中", "80vw", "50vw", true);
                break;

            case StatusRegistrationSucceeded:
                mJavaScriptInterface.showIndicator("登録に成功しました", "80vw", "50vw", true);
                break;
        }
    }

    /**
     * デバイスの登録処理のフローを実行します。
     */
    private void registrationFlow() {

        //----------------------
        // 有効化確認
        //----------------------
        checkActivatedLoop(checkActivationStatusInterval, checkActivationStatusLimitCount, new CheckActivatedCallback() {
            // Once activation is confirmed, registration starts unforced; register itself retries
            // once with force.
            @Override
            public void succeeded() {
                //----------------------
                // デバイス登録
                //----------------------
                register(false, new RegisterCallback() {
                    @Override
                    public void succeeded() {
                        //登録成功
                        onRegistrationSucceeded();
                    }

                    @Override
                    public void failed(int errorCode) {
                        //登録失敗
                        onRegistrationFailed(errorCode);
                    }
                });
            }

            @Override
            public void failed(int errorCode) {
                onRegistrationFailed(errorCode);
            }
        });

    }

    private void registrationFlowWithoutCheckActivation() {

        //----------------------
        // デバイス登録
        //----------------------
        register(false, new RegisterCallback() {
            @Override
            public void succeeded() {
                //登録成功
                mFoundDevice = new JSONObject();
                try {
                    // No device came from EasyLink on this path, so the saved record holds only
                    // the MAC from the parameters.
                    mFoundDevice.put("MAC", mParam.macAddress);
                } catch (JSONException e) {
                }
                onRegistrationSucceeded();
            }

            @Override
            public void failed(int errorCode) {
                //登録失敗
                onRegistrationFailed(errorCode);
            }
        });

    }


    /**
     * 有効化状態の確認をループ実行します。
     *
     * @param delay          遅延時間(ミリ秒)
     * @param remainingCount 残り実行数
     */
    private void checkActivatedLoop(final long delay, final long remainingCount, final CheckActivatedCallback callback) {

        // With a starting count of 20, exactly 20 checks run before this timeout is reported.
        if (remainingCount == 0) {
            //残り実行数がなくなったらタイムアウト
            callback.failed(ErrorCodeCheckActivateTimeout);
            return;
        }

        // Posting to the main looper keeps the checks and their callbacks on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //有効化されているかチェック
                checkActivated(new CheckActivatedCallback() {
                    @Override
                    public void succeeded() {
                        callback.succeeded();
                    }

                    @Override
                    public void failed(int errorCode) {
                        //次
                        checkActivatedLoop(delay, remainingCount - 1, callback);
                    }
                });
            }
        }, delay);

    }

    /**
     * デバイスの登録をクリアします。
     */
    public void clearRegisteredDevices() {
        mRegisteredDevices.clear();
    }

    /**
     * Posts the search on the main thread after delayMillis.
     */
    public void startSearchRegisteredDevice (JavaScriptInterface javaScriptInterface, long delayMillis){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSearchRegisteredDevice(javaScriptInterface);
            }
        }, delayMillis);

    }

    /**
     * 登録済みのデバイスの検索を開始します。
     * <br>登録済みのデバイスの結果を初期化してから検索を開始します。
     */
    public void startSearchRegisteredDevice(JavaScriptInterface javaScriptInterface) {
        // The flag is set before the search starts so the first results are not dropped.
        mSearchingRegisteredDevice = true;
        mJavaScriptInterface = javaScriptInterface;

        clearRegisteredDevices();

        ZzLog.i(getClass().getSimpleName() + " : " + "登録済みデバイスを検索中");

        // 前回の検索が続いていれば止める
        if (mMdns != null) {
            // The old search is stopped with the same callback it was started with before a new
            // MDNS object replaces it.
            mMdns.stopSearchDevices(mRegisteredDeviceFoundCallback);
        }
        mMdns = new MDNS(App.getInstance());
        mMdns.startSearchDevices(serviceInfo, mRegisteredDeviceFoundCallback);
    }

    /**
     * 登録済みのデバイスの検索を終了します。
     */
    public void stopSearchRegisteredDevice() {
        // Cleared first so a result that is still in flight is ignored.
        mSearchingRegisteredDevice = false;

        if (mMdns != null) {
            ZzLog.i(getClass().getSimpleName() + " : " + "登録済みデバイスの検索停止");
            mMdns.stopSearchDevices(mRegisteredDeviceFoundCallback);
            mMdns = null;
        }


    }


    /**
     * 体組成計のデバイス登録を実行します。
     *
     * @param force    登録状態にかかわらず強制的に登録の実行を行う場合はtrueを渡す。
     * @param callback 結果のコールバック
     */
    public void register(final boolean force, final RegisterCallback callback) {

        // When logged out, neither callback is called, so the caller's flow simply stops.
        if (App.getUserInfo() == null) {
            //ログインしていない場合は何もしない
            return;
        }

        String userId = mParam.getUserId();
        String userNumber = mParam.userNo;

        //デバイス登録リクエスト実行
        ApiScaleDeviceRegister.Param param = new ApiScaleDeviceRegister.Param(userId, userNumber, mParam.macAddress, force);

        // An unforced request that fails or returns an error is repeated once with force; if the
        // forced try also fails, ErrorCodeRegister is reported, so there are at most two requests.
        new ApiScaleDeviceRegister(param)
                .succeeded(new ZzApi.onSucceededCallback() {
                    @Override
                    public void succeeded(ZzApiResponse response) {

                        ZzLog.i("ApiScaleDeviceRegister : succeeded");

                        // A response of any other type ends here without calling back.
                        if (!(response instanceof ApiScaleDeviceRegister.Response)) {
                            return;
                        }
                        ApiScaleDeviceRegister.Response res = (ApiScaleDeviceRegister.Response) response;
                        res.parse();

                        if (res.hasError()) {

                            if (force) {
                                //強制的に登録を実行しても失敗した場合、コールバックを実行する
                                callback.failed(ErrorCodeRegister);
                            } else {
                                //再度強制的に登録を実行する
                                register(true, callback);
                            }

                        } else {

                            callback.succeeded();
                        }
                    }
                })
                .failed(new ZzApi.onFailedCallback() {
                    @Override
                    public void failed(ZzApiResponse response) {

                        ZzLog.i("ApiScaleDeviceRegister : failed");

                        if (force) {
                            //強制的に登録を実行しても失敗した場合、コールバックを実行する
                            callback.failed(ErrorCodeRegister);
                        } else {
                            //再度強制的に登録を実行する
                            register(true, callback);
                        }
                    }
                })
                .exec();
    }

    /**
     * 体組成計の有効化状態をチェックします。
     *
     * @param callback 結果のコールバック
     */
    public void checkActivated(final CheckActivatedCallback callback) {
        ApiScaleGetActivateStatus.Param param = new ApiScaleGetActivateStatus.Param(mParam.macAddress);
        new ApiScaleGetActivateStatus(param)
                .succeeded(new ZzApi.onSucceededCallback() {
                    @Override
                    public void succeeded(ZzApiResponse response) {

                        Date activatedDate;

                        ZzLog.i("ApiScaleGetActivateStatus : succeeded");

                        if (!(response instanceof ApiScaleGetActivateStatus.Response)) {
                            return;
                        }

                        ApiScaleGetActivateStatus.Response res = (ApiScaleGetActivateStatus.Response) response;
                        res.parse();

                        String strActivatedDate = res.activated_date;

                        // activated_date is taken as seconds since the epoch and only logged; a
                        // non-numeric value throws NumberFormatException.
                        if (strActivatedDate != null) {
                            activatedDate = new Date(Long.valueOf(strActivatedDate) * 1000);
                            ZzLog.i("=================================================="
                                    + "\nMacAddress = " + mParam.macAddress
                                    + "\nactivatedDate = " + activatedDate.toString()
                                    + "\n==================================================");
                        }

                        // Any error is reported as ErrorCodeCheckActivate, which
                        // checkActivatedLoop treats as a reason to retry.
                        if (res.hasError()) {
                            callback.failed(ErrorCodeCheckActivate);
                            return;
                        }

                        // A response without a valid activation date is reported as
                        // ErrorCodeInvalidDevice.
                        if (res.isValidActivatedDate()) {
                            //有効化済み
                            callback.succeeded();
                        } else {
                            callback.failed(ErrorCodeInvalidDevice);
                        }
                    }
                })
                .failed(new ZzApi.onFailedCallback() {
                    @Override
                    public void failed(ZzApiResponse response) {

                        ZzLog.i("ApiScaleGetActivateStatus : failed");
                        callback.failed(ErrorCodeCheckActivate);
                    }
                })
                .exec();
    }
}
