/*
 * Bridges a WebView page and native features. The page posts JSON messages that name a method,
 * postMessage dispatches each one by reflection to a public method taking the message, and native
 * code answers by building JavaScript call strings and passing them to a registered
 * ExecScriptCallback. The nested Device class keeps static state for two device slots: a scan-loop
 * flag, one session timer and a running status. It turns scan, start, pause, resume, stop and
 * status requests into device calls and page notifications. Other handlers cover preferences, body
 * data storage and sync, account actions, scale registration, alarms, Wi-Fi status, QR reading and
 * CSV sharing, mostly through async API callbacks that report a success flag and an error code.
 */
package jp.co.velbemex.android.eclear.screen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fogcloud.sdk.easylink.api.EasyLink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import jp.co.velbemex.android.eclear.api.device.ApiScaleDeviceDelete;
import jp.co.velbemex.android.eclear.api.device.ApiScaleDeviceRegister;
import jp.co.velbemex.android.eclear.api.device.ApiScaleGetRegisterStatus;
import jp.co.velbemex.android.eclear.api.step.ApiStepDataLastDate;
import jp.co.velbemex.android.eclear.api.user.ApiUserDelete;
import jp.co.velbemex.android.eclear.api.user.ApiUserLogin;
import jp.co.velbemex.android.eclear.api.user.ApiUserRegister;
import jp.co.velbemex.android.eclear.api.user.ApiUserUpdate;
import jp.co.velbemex.android.eclear.api.weight.ApiWeightDataLastDate;
import jp.co.velbemex.android.eclear.common.AccountLinkage;
import jp.co.velbemex.android.eclear.common.App;
import jp.co.velbemex.android.eclear.common.AppConsts;
import jp.co.velbemex.android.eclear.common.BodyCompositionMeterRegistration;
import jp.co.velbemex.android.eclear.common.BodyDataManager;
import jp.co.velbemex.android.eclear.common.Eclear;
import jp.co.velbemex.android.eclear.common.EclearAnalytics;
import jp.co.velbemex.android.eclear.common.EclearDevice;
import jp.co.velbemex.android.eclear.common.EclearLocalNotification;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.util.AppUtil;
import jp.co.dorrato.zzlib.util.DateUtil;
import jp.co.dorrato.zzlib.util.ZzUtil;
import jp.co.dorrato.zzlib.zzapi.ZzApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

    /**
     * Running states sent to the page as the numeric running field of the status notification: 0
     * stopped, 1 running, 2 paused.
     */
    private static class RunningStatus {
        public static final int stop = 0;
        public static final int running = 1;
        public static final int pause = 2;
    }

    /**
     * Static device control shared by every bridge call. Its fields persist across messages, so a
     * timer started by one message is paused, resumed or stopped by later ones, and the scan loop
     * keeps polling between messages until stopSearchFlg is raised.
     */
    private static class Device {
        /**
         * Set by stopSearch and read by searchLoop on its next one-second pass; the loop clears it
         * again when it ends, so a later search starts with the flag down.
         */
        public static boolean stopSearchFlg = false;
        /**
         * The single session timer. start destroys any earlier one before replacing it and stop
         * sets it to null, so pause and setStatus act on a timer only while a session exists.
         */
        public static Eclear.RunTimer mRunTimer = null;
        /**
         * Holds one of the RunningStatus values and is reported to the page by notifyStatus.
         */
        public static int runningStatus = RunningStatus.stop;

        /**
         * Builds one JSON object per device slot and sends them together as
         * notifyStatus({devices:[...], running:n}). A connected device reports its live level,
         * mode, set minutes and run time as minutes:seconds. An absent one still reports pairing
         * and firmware from stored data but fills in level -1, an empty mode, 0 minutes, run time
         * 00:00 and battery 0. Example: only device1 connected while paused gives a connected
         * device1 entry, a disconnected device2 entry and running:2.
         */
        public static void notifyStatus(ExecScriptCallback callback) {
            Map<String, EclearDevice> devices = new HashMap<>();
            devices.put("device1", Eclear.sharedInstance.getDevice1());
            devices.put("device2", Eclear.sharedInstance.getDevice2());

            String deviceStatusJson = "";
            // HashMap keeps no insertion order, so device1 and device2 may appear in either order
            // in the array; the page has to match entries by their type field.
            for (String type : devices.keySet()) {
                EclearDevice device = devices.get(type);

                String deviceName;
                if (type.equals("device1")) {
                    deviceName = Eclear.deviceName1;
                } else {
                    deviceName = Eclear.deviceName2;
                }

                Map<String, Object> deviceStatusData = new HashMap<>();
                deviceStatusData.put("type", type);
                if (device != null) {
                    deviceStatusData.put("connected", true);

                    // Pairing comes from the stored paired id for the slot name, not from the live
                    // connection, so a paired but absent device reports paired true and connected
                    // false.
                    deviceStatusData.put("paired", Eclear.sharedInstance.pairedDeviceId(deviceName) != null);
                    deviceStatusData.put("fwVersion", Eclear.sharedInstance.pairedDeviceFwVersion(deviceName));
                    deviceStatusData.put("level", device.status.level);
                    deviceStatusData.put("mode", device.status.mode.getDeviceModeStr());
                    deviceStatusData.put("settingTimeMin", device.status.getRunTimeSettingMinStr());
                    deviceStatusData.put("runTime", device.status.getRunTimeMinStr() + ":" + device.status.getRunTimeSecStr());
                    deviceStatusData.put("batteryLevel", device.status.batteryLevel);
                } else {
                    deviceStatusData.put("connected", false);

                    deviceStatusData.put("paired", Eclear.sharedInstance.pairedDeviceId(deviceName) != null);
                    deviceStatusData.put("fwVersion", Eclear.sharedInstance.pairedDeviceFwVersion(deviceName));
                    deviceStatusData.put("level", -1);
                    deviceStatusData.put("mode", "");
                    deviceStatusData.put("settingTimeMin", 0);
                    deviceStatusData.put("runTime", "00:00");
                    deviceStatusData.put("batteryLevel", 0);
                }

                // Objects are joined by hand with commas; an entry whose JSON conversion throws is
                // left out and the other one is still sent.
                try {
                    JSONObject json = new JSONObject(deviceStatusData);
                    if (deviceStatusJson.length() > 0) {
                        deviceStatusJson = deviceStatusJson + ",";
                    }
                    deviceStatusJson = deviceStatusJson + json.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With neither device connected the session cannot be running, so the status is forced
            // back to stopped before it is reported.
            if (Eclear.sharedInstance.getDevice1() == null && Eclear.sharedInstance.getDevice2() == null) {
                runningStatus = RunningStatus.stop;
            }
            // The logged text leaves out the running field that is actually sent.
            ZzLog.d("eclear.notifyStatus({devices:[" + deviceStatusJson + "]})");
            callback.exec("eclear.notifyStatus({devices:[" + deviceStatusJson + "]" + ", running:" + runningStatus + "})", null);
        }

        public static void requestStatus(JSONObject messageData, ExecScriptCallback callback) {
            notifyStatus(callback);
        }

        /**
         * params[0] is the run time, which is written to each connected device and also used for
         * the native timer. onTimer forwards the elapsed and set times in milliseconds to
         * notifyOnTimer. onEndTimer tells the page, stops devices and timer through stop, then
         * powers the devices off. Example: {"method":"requestStart","params":[10]} sets the status
         * to running and starts a timer with run time 10.
         */
        public static void start(JSONObject messageData, ExecScriptCallback callback) {
            try {
                runningStatus = RunningStatus.running;
                JSONArray params = messageData.getJSONArray("params");
                int runTime = params.getInt(0);
                if (Eclear.sharedInstance.getDevice1() != null) {
                    Eclear.sharedInstance.getDevice1().writeRunTime(runTime);
                }
                if (Eclear.sharedInstance.getDevice2() != null) {
                    Eclear.sharedInstance.getDevice2().writeRunTime(runTime);
                }
                // The earlier timer is destroyed before the field is overwritten, because the
                // reference to it is lost once the new timer is assigned.
                if (mRunTimer != null) {
                    mRunTimer.destroy();
                }
                mRunTimer = new Eclear.RunTimer(runTime, new Eclear.RunTimer.Delegate() {
                    @Override
                    public void onTimer(long elapsedMsec, long settingMsec) {
                        callback.exec(String.format("eclear.notifyOnTimer(%d, %d)", elapsedMsec, settingMsec), null);
                    }

                    @Override
                    public void onEndTimer() {
                        callback.exec(String.format("eclear.notifyEndTimer()"), null);

                        // 停止&電源OFF
                        Device.stop(new JSONObject());
                        // Power-off is posted 200 ms after the stop rather than sent with it, so
                        // the stop goes out first. device(name) is looked up again when the
                        // runnable fires, so a device that was lost in the meantime is skipped.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Eclear.sharedInstance.device(Eclear.deviceName1) != null) {
                                    Eclear.sharedInstance.device(Eclear.deviceName1).powerOff();
                                }
                                if (Eclear.sharedInstance.device(Eclear.deviceName2) != null) {
                                    Eclear.sharedInstance.device(Eclear.deviceName2).powerOff();
                                }
                            }
                        }, 200);
                    }
                });
                mRunTimer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stops each connected device and pauses rather than stops the timer, so setStatus can
         * later resume it. The message argument is unused and no reply is sent.
         */
        public static void pause(JSONObject messageData) {
            runningStatus = RunningStatus.pause;

            if (Eclear.sharedInstance.getDevice1() != null) {
                Eclear.sharedInstance.getDevice1().stop();
            }
            if (Eclear.sharedInstance.getDevice2() != null) {
                Eclear.sharedInstance.getDevice2().stop();
            }
            if (mRunTimer != null) {
                mRunTimer.pause();
            }
        }

        /**
         * Ends the session: devices are stopped and the timer is stopped and dropped, so a
         * following setStatus has nothing to resume and a new start is needed. It is called from
         * the page and from the timer's end callback.
         */
        public static void stop(JSONObject messageData) {
            runningStatus = RunningStatus.stop;

            if (Eclear.sharedInstance.getDevice1() != null) {
                Eclear.sharedInstance.getDevice1().stop();
            }
            if (Eclear.sharedInstance.getDevice2() != null) {
                Eclear.sharedInstance.getDevice2().stop();
            }
            if (mRunTimer != null) {
                mRunTimer.stop();
                mRunTimer = null;
            }
        }

        /**
         * Resumes the session (status running, timer resumed if one exists), then applies
         * params[0] = {id, mode, level} to the named device. mode is mapped to a byte by
         * EclearDevice.getModeByte, and level must be a numeric string. The resume happens before
         * the params are parsed, so it takes effect even when they are malformed or name an absent
         * device.
         */
        public static void setStatus(JSONObject messageData, final ExecScriptCallback callback) {
            runningStatus = RunningStatus.running;
            if (mRunTimer != null) {
                mRunTimer.resume();
            }
            try {
                JSONObject params = messageData.getJSONArray("params").getJSONObject(0);
                if ("device1".equals(params.getString("id"))) {
                    EclearDevice device1 = Eclear.sharedInstance.getDevice1();
                    if (device1 != null) {
                        device1.setMode(EclearDevice.getModeByte(params.getString("mode")), Integer.parseInt(params.getString("level")));
                    }

                } else if ("device2".equals(params.getString("id"))) {
                    EclearDevice device2 = Eclear.sharedInstance.getDevice2();
                    if (device2 != null) {
                        device2.setMode(EclearDevice.getModeByte(params.getString("mode")), Integer.parseInt(params.getString("level")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Polls once per second. Each pass compares the devices seen on the previous pass with the
         * current ones. A slot that went from none to a device is prepared and reported with
         * notifyFound, a slot that went from a device to none is reported with notifyLost, and an
         * unchanged slot sends nothing. The current devices become the next pass's previous ones.
         * Example: device2 appears between two passes, so only notifyFound({type: 'device2'}) is
         * sent.
         */
        public static void searchLoop(final EclearDevice lastDevice1, final EclearDevice lastDevice2, final ExecScriptCallback callback) {
            ZzLog.d("searchLoop");
            final EclearDevice foundDevice1 = Eclear.sharedInstance.getDevice1();
            final EclearDevice foundDevice2 = Eclear.sharedInstance.getDevice2();

            // The comparison checks presence only, so a different device object in the same slot
            // on consecutive passes counts as unchanged.
            if (lastDevice1 == null && foundDevice1 != null) {
                foundDevice1.prepare();
                ZzLog.d("eclear.notifyFound({type: 'device1'})");
                callback.exec("eclear.notifyFound({type: 'device1'})", null);
            } else if (lastDevice1 != null && foundDevice1 == null) {
                ZzLog.d("eclear.notifyLost({type: 'device1'})");
                callback.exec("eclear.notifyLost({type: 'device1'})", null);
            }
            if (lastDevice2 == null && foundDevice2 != null) {
                foundDevice2.prepare();
                ZzLog.d("eclear.notifyFound({type: 'device2'})");
                callback.exec("eclear.notifyFound({type: 'device2'})", null);
            } else if (lastDevice2 != null && foundDevice2 == null) {
                ZzLog.d("eclear.notifyLost({type: 'device2'})");
                callback.exec("eclear.notifyLost({type: 'device2'})", null);
            }

            // new Handler() binds to the calling thread's Looper, so the loop must be started on a
            // thread that has one. When the flag is seen, no further pass is scheduled and the
            // flag is reset.
            if (!stopSearchFlg) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchLoop(foundDevice1, foundDevice2, callback);
                    }
                }, 1000);
            } else {
                ZzLog.d("<<<<< Stop search loop >>>>>");
                stopSearchFlg = false;
            }
        }

        /**
         * Starts a scan only if Eclear.startScan() reports success; otherwise nothing is sent to
         * the page. The result list is cleared and the loop starts with null snapshots, so devices
         * already present are reported as found on the first pass.
         */
        public static void search(final ExecScriptCallback callback) 
		{
            if (Eclear.startScan()) {
                stopSearchFlg = false;
                Eclear.sharedInstance.scanResultList.clear();
                ZzLog.d("eclear.notifyStartScan()");
                callback.exec("eclear.notifyStartScan()", null);
                searchLoop(null, null, callback);
            }
        }

        /**
         * Stops the scan at once and tells the page. The polling loop ends on its next pass, up to
         * one second later, when it sees the flag.
         */
        public static void stopSearch(ExecScriptCallback callback) {
            stopSearchFlg = true;
            Eclear.stopScan();
            ZzLog.d("eclear.notifyStopScan()");
            callback.exec("eclear.notifyStopScan()", null);
        }

        /**
         * Maps a device name to its slot type; a name matching neither slot sends nothing. device
         * must not be null, since its name is read directly.
         */
        public static void notifyLost(EclearDevice device, ExecScriptCallback callback) {
            String type = null;
            if (device.name.equals(Eclear.deviceName1)) {
                type = "device1";
            } else if (device.name.equals(Eclear.deviceName2)) {
                type = "device2";
            }

            if (type != null) {
                ZzLog.d("eclear.notifyLost({type: '" + type + "'})");
                callback.exec("eclear.notifyLost({type: '" + type + "'})", null);
            }
        }

        /**
         * params[0].id selects the slot. The connection is cancelled and the stored pairing id and
         * firmware version are cleared, so notifyStatus then reports paired false.
         * onCompleteUnpair() is sent even when the id matches neither slot, but not when the JSON
         * lacks params or id.
         */
        public static void unpair(JSONObject messageData, final ExecScriptCallback callback) {
            try {
                JSONArray params = messageData.getJSONArray("params");
                JSONObject device = params.getJSONObject(0);
                if ("device1".equals(device.getString("id"))) {
                    Eclear.cancelConnectionWith(Eclear.sharedInstance.device(Eclear.deviceName1));
                    Eclear.sharedInstance.clearPairedDeviceId(Eclear.deviceName1);
                    Eclear.sharedInstance.clearPairedDeviceFwVersion(Eclear.deviceName1);

                } else if ("device2".equals(device.getString("id"))) {
                    Eclear.cancelConnectionWith(Eclear.sharedInstance.device(Eclear.deviceName2));
                    Eclear.sharedInstance.clearPairedDeviceId(Eclear.deviceName2);
                    Eclear.sharedInstance.clearPairedDeviceFwVersion(Eclear.deviceName2);
                }
                callback.exec("onCompleteUnpair()", null);
            } catch (JSONException e) { }
        }

        /**
         * Like unpair but only cancels the connection and keeps the stored pairing, so the device
         * is still reported as paired; no reply is sent.
         */
        public static void disconnect(JSONObject messageData, final ExecScriptCallback callback) {
            try {
                JSONArray params = messageData.getJSONArray("params");
                JSONObject device = params.getJSONObject(0);
                if ("device1".equals(device.getString("id"))) {
                    Eclear.cancelConnectionWith(Eclear.sharedInstance.device(Eclear.deviceName1));
                } else if ("device2".equals(device.getString("id"))) {
                    Eclear.cancelConnectionWith(Eclear.sharedInstance.device(Eclear.deviceName2));
                }
            } catch (JSONException e) { }
        }

    }

    /**
     * Holds the callback that all replies use. postMessage dispatches on fresh objects, so
     * handlers reach the callback through this static instance rather than through their own
     * field.
     */
    public static JavaScriptInterface instance = new JavaScriptInterface();
    /**
     * Set by setExecScriptCallback; it must be set before any handler or notification runs,
     * because every reply dereferences it.
     */
    ExecScriptCallback execScriptCallback;
    /**
     * Activity used as the context for the CSV share dialog; it must be set before csvShareAction
     * is called.
     */
    public static Activity linkedActivity;
    /**
     * Only this annotated method is exposed to the page's JavaScript. The message is JSON
     * {"method": name, "params": [...]}; the name is looked up as a public method taking one
     * JSONObject, and that method is invoked on a new instance with the whole message. Example:
     * {"method":"requestPause"} runs requestPause and then Device.pause. Unknown names, malformed
     * JSON and exceptions thrown inside the handler are caught and only printed, so the page gets
     * no reply for them.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject messageData = new JSONObject(message);
            String methodName = messageData.getString("method");
            ZzLog.d("postMessage：" + methodName);
            Class<?> clazz = JavaScriptInterface.class;
            // newInstance needs the public no-argument constructor that this class has implicitly.
            Object obj = clazz.newInstance();
            // getMethod matches only public methods with exactly one JSONObject parameter, so
            // helpers such as notifyQRData or showIndicator cannot be reached from the page.
            Method method = clazz.getMethod(methodName, JSONObject.class);
            method.invoke(obj, messageData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendDeviceStatus() {
        Device.notifyStatus(instance.execScriptCallback);
    }

    public static void notifyOnLostDevice(EclearDevice device) {
        Device.notifyLost(device, instance.execScriptCallback);
    }

    /**
     * Tells the page that a connection to the named device has begun; a name matching neither slot
     * is ignored.
     */
    public static void notifyOnConnectingToDevice(String deviceName) {
        String type = null;
        if (deviceName.equals(Eclear.deviceName1)) {
            type = "device1";
        } else if (deviceName.equals(Eclear.deviceName2)) {
            type = "device2";
        }

        if (type != null) {
            String script = String.format("eclear.onNotifyConnectingToDevice({type: '%s'})", type);
            instance.execScriptCallback.exec(script, null);
        }
    }

    /**
     * Replaces the callback for all later replies; the last one set is used.
     */
    public static void setExecScriptCallback(ExecScriptCallback callback) {
        instance.execScriptCallback = callback;
    }

    /**
     * Both overloads go through the static instance, so they work on any object, including the
     * fresh ones postMessage creates.
     */
    public void execScript(String script) {
        instance.execScriptCallback.exec(script, null);
    }

    public void execScript(String script, ValueCallback<String> callback) {
        instance.execScriptCallback.exec(script, callback);
    }

    /**
     * Logs params[0] as text; the params array must exist, and an empty one logs an empty string.
     */
    public void log(JSONObject messageData) {
        ZzLog.d(messageData.optJSONArray("params").optString(0, ""));
    }

    /**
     * Opens params[0] with ACTION_VIEW from the application context, which is why
     * FLAG_ACTIVITY_NEW_TASK is set: Android requires it when starting an activity from outside an
     * activity context.
     */
    public void openURL(JSONObject messageData) {
        String url = messageData.optJSONArray("params").optString(0, null);
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Stores params[0].value under params[0].key in the default shared preferences, choosing the
     * put method by the JSON value's Java type. Doubles are narrowed to float, and objects and
     * arrays are stored as their JSON text, so getValue later returns them as strings. A JSON null
     * matches no branch, so nothing is written for that key.
     */
    public void saveValue(JSONObject messageData) {
        try {
            JSONArray params = messageData.getJSONArray("params");
            JSONObject entry = params.getJSONObject(0);
            String key = entry.getString("key");
            Object value = entry.get("value"); // 何でも取得出来る
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            SharedPreferences.Editor editor = pref.edit();
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Double) {
                editor.putFloat(key, ((Double) value).floatValue());
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONObject) {
                editor.putString(key, ((JSONObject) value).toString());
            } else if (value instanceof JSONArray) {
                editor.putString(key, ((JSONArray) value).toString());
            }
            // commit writes synchronously and its boolean result is ignored; it runs even when no
            // branch matched.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads params[0].key and replies notifyValue(key, value). The stored type is unknown, so it
     * is found by trying each getter in turn. A string result is sent quoted, and the others are
     * sent as bare JavaScript number or boolean literals.
     */
    public void getValue(JSONObject messageData) {
        try {
            JSONArray params = messageData.getJSONArray("params");
            JSONObject entry = params.getJSONObject(0);
            String key = entry.getString("key");
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            String value = "";
            String script = "";
            boolean isStringType = false;
            // 型が合わないとClassCastExceptionとなるため、順に別の型で取得する
            try {
                // Example: key "count" stored as int 5 makes getString throw ClassCastException,
                // getInt returns 5, and the script is notifyValue("count",5). getString returns
                // the default "" for a missing key, so a missing key is sent as the empty string.
                value = pref.getString(key, "");
                isStringType = true;
            } catch (ClassCastException e) {
                try {
                    value = String.valueOf(pref.getInt(key, 0));
                } catch (ClassCastException e1) {
                    try {
                        value = String.valueOf(pref.getLong(key, 0));
                    } catch (ClassCastException e2) {
                        try {
                            value = String.valueOf(pref.getFloat(key, 0.0f));
                        } catch (ClassCastException e3) {
                            try {
                                value = String.valueOf(pref.getBoolean(key, false));
                            } catch (ClassCastException e4) {}
                        }
                    }
                }
            }

            // JSONObject.quote escapes quotes and control characters and adds the surrounding
            // quotes, so a stored string is passed as a well-formed string literal; the key is
            // always quoted.
            if (isStringType) {
                script = "eclear.notifyValue(" + JSONObject.quote(key) + "," + JSONObject.quote(value) + ")";
            } else {
                script = "eclear.notifyValue(" + JSONObject.quote(key) + "," + value + ")";
            }
            instance.execScriptCallback.exec(script, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These forwarders hand the message to the matching Device method together with the shared
     * callback.
     */
    public void searchDevice(JSONObject messageData) {
        Device.search(instance.execScriptCallback);
    }

    public void stopSearchDevice(JSONObject messageData) {
        Device.stopSearch(instance.execScriptCallback);
    }

    public void setDeviceStatus(JSONObject messageData) {
        Device.setStatus(messageData, instance.execScriptCallback);
    }

    public void requestDeviceStatus(JSONObject messageData) {
        Device.requestStatus(messageData, instance.execScriptCallback);
    }

    public void requestStart(JSONObject messageData) {
        Device.start(messageData, instance.execScriptCallback);
    }

    /**
     * Pause and stop send no reply of their own; the new state shows up in a later
     * requestDeviceStatus.
     */
    public void requestPause(JSONObject messageData) {
        Device.pause(messageData);
    }

    public void requestStop(JSONObject messageData) {
        Device.stop(messageData);
    }

    public void unpairDevice(JSONObject messageData) {
        Device.unpair(messageData, instance.execScriptCallback);
    }

    public void disconnectDevice(JSONObject messageData) {
        Device.disconnect(messageData, instance.execScriptCallback);
    }

    /**
     * Sends params[0] to analytics as the screen id. A missing array, or a missing or non-integer
     * entry (read as -1), logs nothing.
     */
    public void logScreen(JSONObject messageData) {
        JSONArray params = messageData.optJSONArray("params");
        if (params != null) {
            int screenId = params.optInt(0, -1);
            if (screenId != -1) {
                EclearAnalytics.logScreen(screenId);
            }
        }
    }

    /**
     * Expects params[0] = {eventId, params}; the event is logged only when eventId is present and
     * the inner params object exists.
     */
    public void logEvent(JSONObject messageData) {
        JSONArray params = messageData.optJSONArray("params");
        JSONObject paramsObject = params.optJSONObject(0);
        if (params != null) {
            int eventId = paramsObject.optInt("eventId", -1);
            JSONObject paramsInner = paramsObject.optJSONObject("params");
            if (eventId != -1 && paramsInner != null) {
                EclearAnalytics.logEvent(eventId, paramsInner);
            }
        }
    }

    /**
     * Saves params[0] only when it is a JSON object; no reply is sent.
     */
    public void saveBodyData(JSONObject messageData) {
        JSONObject entry = messageData.optJSONArray("params").optJSONObject(0);
        if (entry != null) {
            BodyDataManager.shared.save(entry);
        }
    }

    /**
     * Reloads stored body data, copies each entry into one JSON object keyed as in the map, and
     * passes it to onCompleteLoadBodyDataCallback. An empty store sends {}.
     */
    public void loadBodyData(JSONObject messageData) {
        BodyDataManager.shared.loadData();
        JSONObject dict = new JSONObject();
        Map<String, JSONObject> allData = BodyDataManager.shared.getAllData();
        for (Map.Entry<String, JSONObject> e : allData.entrySet()) {
            try {
                dict.put(e.getKey(), e.getValue());
            } catch (JSONException ignore) {}
        }
        String script = String.format("eclear.onCompleteLoadBodyDataCallback(%s)", dict.toString());
        instance.execScriptCallback.exec(script, null);
    }

    /**
     * Passes params[0] to the manager's reset (null if it is absent or not an object) and forwards
     * the result flag and error code when the callback completes.
     */
    public void resetBodyData(JSONObject messageData) {
        JSONObject entry = messageData.optJSONArray("params").optJSONObject(0);
        BodyDataManager.shared.reset(entry, new BodyDataManager.Callback() {
            @Override
            public void complete(boolean result, int errorCode) {
                String script = String.format("eclear.onCompleteResetBodyDataCallback(%s, %d)", result ? "true" : "false", errorCode);
                execScript(script);
            }
        });
    }

    /**
     * The second value reported is bcmStatus, not the sync error code: 0 when no scale check was
     * needed or the check passed, -1 when it failed. The sync result itself appears only as the
     * boolean.
     */
    private void syncProc(final int bcmStatus, final JSONObject param) {
        BodyDataManager.shared.syncToCloud(param, new BodyDataManager.Callback() {
            @Override
            public void complete(boolean result, int errCode) {
                String script = String.format("eclear.onCompleteSyncBodyDataCallback(%s, %d)", result ? "true" : "false", bcmStatus);
                execScript(script);
            }
        });
    }

    /**
     * params[0].bcm decides whether the scale registration is checked with the server before
     * syncing. The check needs both stored scale info and user info; without either, the sync runs
     * at once with status 0. Example: bcm true and the server reports an error, so the sync still
     * runs and the page gets (result, -1).
     */
    public void syncBodyData(final JSONObject messageData) {
        final JSONObject entry = messageData.optJSONArray("params").optJSONObject(0);
        final boolean useBcmSync = entry.optBoolean("bcm", false);

        final JSONObject bcmInfo = App.getBodyCompositionMeterInfo();
        final JSONObject userInfo = App.getUserInfo();
        if (useBcmSync && bcmInfo != null && userInfo != null) {
            String user_id   = userInfo.optString("user_id", "");
            String user_no   = bcmInfo.optString("UN", "");
            String device_id = bcmInfo.optString("MAC", "");
            ApiScaleGetRegisterStatus.Param param = new ApiScaleGetRegisterStatus.Param(user_id, user_no, device_id);
            ApiScaleGetRegisterStatus api = new ApiScaleGetRegisterStatus(param);
            api.succeeded(new ZzApi.onSucceededCallback() {
                @Override
                public void succeeded(ZzApiResponse response) {
                    // A response of another type triggers neither a sync nor a reply.
                    if (response instanceof ApiScaleGetRegisterStatus.Response) {
                        ApiScaleGetRegisterStatus.Response resp = (ApiScaleGetRegisterStatus.Response) response;
                        resp.parse();
                        if (!resp.hasError()) {
                            syncProc(0, entry);
                        } else {
                            syncProc(-1, entry);
                        }
                    }
                }
            }).failed(new ZzApi.onFailedCallback() {
                @Override
                public void failed(ZzApiResponse response) {
                    syncProc(-1, entry);
                }
            }).exec();
        } else {
            syncProc(0, entry);
        }
    }

    /**
     * Only posts a local broadcast; its receiver performs the check and sends any reply, and this
     * method sends none.
     */
    public void checkLocationPermission(JSONObject messageData) {
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(AppConsts.NotificationCheckLocationPermission));
    }

    public void checkBluetoothPermission(JSONObject messageData) {
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(AppConsts.NotificationCheckBluetoothPermission));
    }
    /**
     * Replies notifyWifiStatus({online, wifi, ssid}); this callback has no namespace prefix. From
     * Android 8.1 on, the SSID is not readable without fine location permission and an enabled
     * location provider, so the method returns without any reply when either is missing.
     */
    public void getWifiStatus(JSONObject messageData) {
        // Android 8.1(API Level 27)以上の場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (ContextCompat.checkSelfPermission(App.getInstance(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 位置情報の権限がない場合は処理しない
                return;
            }

            LocationManager locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Either the GPS or the network location provider being on is enough.
            if (!gpsEnabled && !networkEnabled) {
                // 位置情報サービスが有効でない場合は処理しない
                return;
            }
        }

        EasyLink easylink = new EasyLink(App.getInstance());
        JSONObject data = new JSONObject();
        try {
            data.put("online", ZzUtil.canReachNetwork(App.getInstance()));
            data.put("wifi", ZzUtil.isWifiConnected(App.getInstance()));
            data.put("ssid", easylink.getSSID());
        } catch (JSONException ignore) {}
        String script = String.format("notifyWifiStatus(%s)", data.toString());
        instance.execScriptCallback.exec(script, null);
    }

    /**
     * Only broadcasts the request and sends no reply itself.
     */
    public void readQR(JSONObject messageData) {
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(AppConsts.NotificationRequestReadQR));
    }
    /**
     * Reports a scan result as onCompleteReadQRCallback(success, hasValue, value). The value is
     * quoted as a JavaScript string literal, and a null value becomes the text "null" through
     * String.valueOf.
     */
    public void notifyQRData(boolean success, boolean hasValue, String value) {
        ZzLog.i("QRコード読み取り結果 : " + value);
        // 読み取り値はJSの文字列リテラルとしてエスケープして渡す
        String script = String.format("eclear.onCompleteReadQRCallback(%s, %s, %s)", success ? "true" : "false", hasValue ? "true" : "false", JSONObject.quote(String.valueOf(value)));
        instance.execScriptCallback.exec(script, null);
    }

    /**
     * Reads params[0].name, email and password and registers the user. The reply is
     * onCompleteSignUpCallback(true, 0) on success, (false, errorCode) on a parsed error, and
     * (false, 0) for a response of another type or a failed request. parse is called here before
     * the type check.
     */
    public void signup(JSONObject messageData) {
        JSONArray params = messageData.optJSONArray("params");
        JSONObject info = params.optJSONObject(0);
        String name = info.optString("name", "");
        String email = info.optString("email", "");
        String password = info.optString("password", "");
        ApiUserRegister.Param param = new ApiUserRegister.Param();
        param.setNameAndEmailAndPass(name, email, password);
        ApiUserRegister api = new ApiUserRegister(param);
        api.succeeded(new ZzApi.onSucceededCallback() {
            @Override
            public void succeeded(ZzApiResponse response) {
                response.parse();
                if (response instanceof ApiUserRegister.Response) {
                    ApiUserRegister.Response resp = (ApiUserRegister.Response)response;
                    if (resp.hasError()) {
                        execScript(String.format("eclear.onCompleteSignUpCallback(false, %d)", resp.errorCode));
                    } else {
                        execScript(String.format("eclear.onCompleteSignUpCallback(true, %d)", 0));
                    }
                } else {
                    execScript(String.format("eclear.onCompleteSignUpCallback(false, %d)", 0));
                }
            }
        }).failed(new ZzApi.onFailedCallback() {
            @Override
            public void failed(ZzApiResponse response) {
                execScript(String.format("eclear.onCompleteSignUpCallback(false, %d)", 0));
            }
        }).exec();
    }

    /**
     * Offline, it replies (false, -100) at once. Otherwise params[0].email and params[0].pass are
     * sent; the password key here is "pass", unlike "password" in signup. On success the response
     * content is stored as the user info and the profile is synced before the page is told. API
     * errors and request failures both report code 0, and a response of another type gets no
     * reply.
     */
    public void login(JSONObject messageData) {
        if (!AppUtil.canReachNetwork(App.getInstance())) {
            String script = String.format("eclear.onCompleteLoginCallback(false, %d)", -100);
            instance.execScriptCallback.exec(script, null);
            return;
        }
        JSONArray params = messageData.optJSONArray("params");
        JSONObject info = params.optJSONObject(0);
        String mail_address = info.optString("email", "");
        String password = info.optString("pass", "");
        ApiUserLogin.Param param = new ApiUserLogin.Param();
        param.setEmailAndPass(mail_address, password);
        ApiUserLogin api = new ApiUserLogin(param);
        api.succeeded(new ZzApi.onSucceededCallback() {
            @Override
            public void succeeded(ZzApiResponse response) {
                if (response instanceof ApiUserLogin.Response) {
                    ApiUserLogin.Response resp = (ApiUserLogin.Response)response;
                    resp.parse();

                    String script = null;
                    if (resp.hasError()) {
                        script = String.format("eclear.onCompleteLoginCallback(false, %d)", 0);
                    } else {
                        script = String.format("eclear.onCompleteLoginCallback(true, %d)", 0);

                        JSONObject content = resp.jsonData.optJSONObject("content");
                        App.saveUserInfo(content);
                        App.syncUserProfileWithAccount();
                    }
                    instance.execScriptCallback.exec(script, null);
                }
            }
        }).failed(new ZzApi.onFailedCallback() {
            @Override
            public void failed(ZzApiResponse response) {
                String script = String.format("eclear.onCompleteLoginCallback(false, %d)", 0);
                instance.execScriptCallback.exec(script, null);
            }
        }).exec();
    }

    /**
     * params[0] names the login provider and is broadcast for native handling; without it the page
     * gets onCompleteSNSLoginCallback(false, 0) right away.
     */
    public void snsLogin(JSONObject messageData) {
        String type = messageData.optJSONArray("params").optString(0, null);
        if (type != null) {
            Intent intent = new Intent(AppConsts.NotificationRequestLogin);
            intent.putExtra("type", type);
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        } else {
            notifySnsLoginResult(false, 0);
        }
    }
    /**
     * Reports (success, statusCode) to the page; snsLogin calls it directly when no provider type
     * is given.
     */
    public void notifySnsLoginResult(boolean success, int statusCode) {
        String script = String.format("eclear.onCompleteSNSLoginCallback(%s, %d)", success ? "true" : "false", statusCode);
        instance.execScriptCallback.exec(script, null);
    }

    /**
     * Replies onCompleteCheckExistenceOfData(serverHasData, localHasData, code), where
     * localHasData is true when BodyDataManager holds any entry. Offline gives code -100 and no
     * stored user gives -403. Otherwise the latest weight date is fetched, then the latest step
     * date, and serverHasData is true if either is positive. An Integer from either lookup is
     * taken as its error code and reported with false.
     */
    public void checkExistenceOfData(JSONObject messageData) {
        if (!AppUtil.canReachNetwork(App.getInstance())) {
            instance.execScript(String.format("eclear.onCompleteCheckExistenceOfData(false, %s, %d)", BodyDataManager.shared.getAllData().size() > 0 ? "true" : "false", -100));
            return;
        }
        JSONObject userInfo = App.getUserInfo();
        final String dataExist = BodyDataManager.shared.getAllData().size() > 0 ? "true" : "false";
        if (userInfo != null) {
            final String userId = userInfo.optString("user_id", null);
            ApiWeightDataLastDate.getLastLogDate(userId, new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    if (arg instanceof Integer) {
                        instance.execScript(String.format("eclear.onCompleteCheckExistenceOfData(false, %s, %d)", dataExist, (int)arg));
                        return;
                    }
                    final ApiWeightDataLastDate.Response weight_resp = (ApiWeightDataLastDate.Response)arg;
                    ApiStepDataLastDate.getLastLogDate(userId, new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            if (arg instanceof Integer) {
                                instance.execScript(String.format("eclear.onCompleteCheckExistenceOfData(false, %s, %d)", dataExist, (int)arg));
                                return;
                            }
                            final ApiStepDataLastDate.Response step_resp = (ApiStepDataLastDate.Response)arg;
                            long weightLastLogDate = weight_resp.lastLogDate;
                            long stepLastLogDate = step_resp.lastLogDate;
                            boolean result = false;
                            // Example: weight date 0 and step date 5 give result true with code 0;
                            // both 0 give false with code 0.
                            if (weightLastLogDate > 0 || stepLastLogDate > 0) result = true;
                            instance.execScript(String.format("eclear.onCompleteCheckExistenceOfData(%s, %s, %d)", result ? "true" : "false", dataExist, 0));
                        }
                    });
                }
            });
        } else {
            instance.execScript(String.format("eclear.onCompleteCheckExistenceOfData(false, %s, %d)", dataExist, -403));
        }
    }

    /**
     * Clears the stored user and scale info locally only; there is no server call and no reply.
     */
    public void logout(JSONObject messageData) {
        App.saveUserInfo(null);
        App.saveBodyCompositionMeterInfo(null);
    }

    /**
     * Codes sent with false are -100 offline, -403 no stored user, the server errorCode on an API
     * error, -999 for a response of another type, and -1 for a failed request. Local user and
     * scale info are cleared only after the server confirms the deletion.
     */
    public void deleteAccount(JSONObject messageData) {
        if (!AppUtil.canReachNetwork(App.getInstance())) {
            instance.execScript(String.format("eclear.onCompleteDeleteAccountCallback(false, %d)", -100));
            return;
        }
        JSONObject userInfo = App.getUserInfo();
        if (userInfo != null) {
            String user_id = userInfo.optString("user_id", null);
            ApiUserDelete.Param param = new ApiUserDelete.Param(user_id);
            ApiUserDelete api = new ApiUserDelete(param);
            api.succeeded(new ZzApi.onSucceededCallback() {
                @Override
                public void succeeded(ZzApiResponse response) {
                    if (response instanceof ApiUserDelete.Response) {
                        ApiUserDelete.Response resp = (ApiUserDelete.Response)response;
                        resp.parse();
                        if (resp.hasError()) {
                            instance.execScript(String.format("eclear.onCompleteDeleteAccountCallback(false, %d)", resp.errorCode));
                        } else {
                            App.saveUserInfo(null);
                            App.saveBodyCompositionMeterInfo(null);
                            instance.execScript("eclear.onCompleteDeleteAccountCallback(true, 0)");
                        }
                    } else {
                        instance.execScript(String.format("eclear.onCompleteDeleteAccountCallback(false, %d)", -999));
                    }
                }
            }).failed(new ZzApi.onFailedCallback() {
                @Override
                public void failed(ZzApiResponse response) {
                    instance.execScript(String.format("eclear.onCompleteDeleteAccountCallback(false, %d)", -1));
                }
            }).exec();
        } else {
            instance.execScript(String.format("eclear.onCompleteDeleteAccountCallback(false, %d)", -403));
        }
    }

    /**
     * Opens the URL built by AccountLinkage in an external viewer and reports true as soon as the
     * activity is started, without waiting for the linkage itself; an empty or null URL reports
     * false.
     */
    public void accountLinkage(JSONObject messageData) {
        String script = String.format("eclear.onCompleteAccountLinkageCallback(true)");
        String url = AccountLinkage.makeURL();
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
            instance.execScript(script);
        } else {
            instance.execScript("eclear.onCompleteAccountLinkageCallback(false)");
        }
    }

    /**
     * Sends the locally stored profile to the server for the stored user. Codes are -100 offline,
     * -403 no user info or profile, -999 for an API error or a response of another type, and -1
     * for a request failure. Both unit types are always sent as 0.
     */
    public void updateUserProfile(JSONObject messageData) {
        String onSucceededScript = String.format("eclear.onCompleteUpdateUserProfileCallback(true, 0)");
        if (!AppUtil.canReachNetwork(App.getInstance())) {
            instance.execScript(String.format("eclear.onCompleteUpdateUserProfileCallback(false, %d)", -100));
            return;
        }
        JSONObject userInfo = App.getUserInfo();
        JSONObject userProfile = App.getUserProfile();
        if (userInfo != null && userProfile != null) {
            final String user_id = userInfo.optString("user_id", null);
            final ApiUserUpdate.Param param = new ApiUserUpdate.Param();
            param.user_id         = user_id;
            param.height          = userProfile.optDouble("height", 0.0);
            param.h_unit_type     = 0;
            param.weight          = userProfile.optDouble("weight", 0.0);
            param.w_unit_type     = 0;
            // Gender is inverted between the two schemes: profile gender 1 is sent as 0, and any
            // other value, including a missing one read as 0, is sent as 1.
            param.gender          = userProfile.optInt("gender", 0) == 1 ? 0 : 1;
            String birthdayText = userProfile.optString("birthday", "");
            TimeZone timezone = TimeZone.getDefault();
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeZone(timezone);
            // birthday is parsed as year-month-day with unpadded numbers in the device time zone,
            // and the date's milliseconds are divided by 1000 to give epoch seconds.
            param.date_of_birth   = DateUtil.getDateFromDateString(birthdayText, "yyyy-M-d", Locale.US, timezone, calendar).getTime()/1000;
            ApiUserUpdate api = new ApiUserUpdate(param);
            api.succeeded(new ZzApi.onSucceededCallback() {
                @Override
                public void succeeded(ZzApiResponse response) {
                    if (response instanceof ApiUserUpdate.Response) {
                        ApiUserUpdate.Response resp = (ApiUserUpdate.Response)response;
                        resp.parse();
                        if (!resp.hasError()) {
                            // After success the sent values are copied into the stored user info
                            // so it matches what the server holds; a JSONException here skips both
                            // the save and the reply.
                            try {
                                userInfo.put("height",          param.height);
                                userInfo.put("h_unit_type",     param.h_unit_type);
                                userInfo.put("weight",          param.weight);
                                userInfo.put("w_unit_type",     param.w_unit_type);
                                userInfo.put("gender",          param.gender);
                                userInfo.put("date_of_birth",   param.date_of_birth);

                                App.saveUserInfo(userInfo);

                                instance.execScript(onSucceededScript);
                            } catch (JSONException e) {}
                            return;
                        }
                    }
                    instance.execScript(String.format("eclear.onCompleteUpdateUserProfileCallback(false, %d)", -999));
                }
            }).failed(new ZzApi.onFailedCallback() {
                @Override
                public void failed(ZzApiResponse response) {
                    instance.execScript(String.format("eclear.onCompleteUpdateUserProfileCallback(false, %d)", -1));
                }
            }).exec();
        } else {
            instance.execScript(String.format("eclear.onCompleteUpdateUserProfileCallback(false, %d)", -403));
        }
    }

    /**
     * params[0] must hold withoutActivation, device, userNo, ssid and password; any missing key
     * raises JSONException and the page gets onFailedEasyLinkCallback(). The stored user info and
     * the shared instance are passed to the registration along with these values.
     */
    public void startBodyCompositionMeterRegistration(JSONObject messageData) {
        JSONObject entry = messageData.optJSONArray("params").optJSONObject(0);
        try {
            Boolean withoutActivation = entry.getBoolean("withoutActivation");
            BodyCompositionMeterRegistration.Param param = new BodyCompositionMeterRegistration.Param();
            param.userInfo = App.getUserInfo();
            param.macAddress = entry.getString("device");
            param.userNo = entry.getString("userNo");
            param.ssid = entry.getString("ssid");
            param.wifiPass = entry.getString("password");
            BodyCompositionMeterRegistration.shared.start(param, instance, withoutActivation);
        } catch (JSONException e) {
            instance.execScriptCallback.exec("eclear.onFailedEasyLinkCallback()", null);
        }
    }

    /**
     * Starts the registered-scale search on the shared registration helper, passing the shared
     * instance as registration does.
     */
    public void searchBodyCompositionMeter(JSONObject messageData) {
        BodyCompositionMeterRegistration.shared.startSearchRegisteredDevice(instance);
    }

    /**
     * Registers a user number for a scale with the server. If params[0].device is given, a new
     * info object {MAC, UN} is built from it; otherwise the stored scale info and its MAC are
     * used. params[0].force is forwarded to the API. Codes are -100 offline, -999 for missing
     * params or a response of another type, the server errorCode on an API error, and -1
     * otherwise.
     */
    public void setBodyCompositionMeterUserNo(JSONObject messageData) {
        if (!ZzUtil.canReachNetwork(App.getInstance())) {
            execScript(String.format("eclear.onCompletedSetBodyCompositionMeterUserNo(false, %d)", -100));
            return;
        }
        final JSONObject params = messageData.optJSONArray("params").optJSONObject(0);
        if (params == null) {
            execScript(String.format("eclear.onCompletedSetBodyCompositionMeterUserNo(false, %d)", -999));
            return;
        }
        JSONObject userInfo = App.getUserInfo();
        String user_id = userInfo != null ? userInfo.optString("user_id", null) : null;
        String user_no = params.optString("userNo", null);
        final boolean fromLibra = params.optBoolean("force", false);
        String bodycompositionMac = params.optString("device", null);
        final JSONObject jsonData;
        if (!TextUtils.isEmpty(bodycompositionMac)) {
            jsonData = new JSONObject();
            try {
                jsonData.putOpt("MAC", bodycompositionMac);
                jsonData.putOpt("UN", user_no);
            } catch (JSONException e) {
                execScript(String.format("eclear.onCompletedSetBodyCompositionMeterUserNo(false, %d)", -999));
                return;
            }
        } else {
            jsonData = App.getBodyCompositionMeterInfo();
            if (jsonData != null)
                bodycompositionMac = jsonData.optString("MAC", null);
        }
        // Proceeds only with a stored user and an info object; if either is missing, -1 is sent.
        if (userInfo != null && jsonData != null) {
            final String device_id = bodycompositionMac;
            ApiScaleDeviceRegister.Param param = new ApiScaleDeviceRegister.Param(user_id, user_no, device_id, fromLibra);
            ApiScaleDeviceRegister api = new ApiScaleDeviceRegister(param);
            api.succeeded(new ZzApi.onSucceededCallback() {
                @Override
                public void succeeded(ZzApiResponse response) {
                    if (response instanceof ApiScaleDeviceRegister.Response) {
                        ApiScaleDeviceRegister.Response resp = (ApiScaleDeviceRegister.Response)response;
                        resp.parse();
                        if (resp.hasError()) {
                            execScript(String.format("eclear.onCompletedSetBodyCompositionMeterUserNo(false, %d)", resp.errorCode));
                        } else {
                            try {
                                // UN is written into the object used for the request, which is
                                // then saved and replaces any stored scale info.
                                jsonData.put("UN", user_no);
                                App.saveBodyCompositionMeterInfo(jsonData);
                                execScript("eclear.onCompletedSetBodyCompositionMeterUserNo(true, 0)");
                            } catch (JSONException e) {
                                execScript(String.format("eclear.onCompletedSetBodyCompositionMeterUserNo(false, %d)", -1));
                            }
                        }
                    } else {
                        execScript(String.format("eclear.onCompletedSetBodyCompositionMeterUserNo(false, %d)", -999));
                    }
                }
            }).failed(new ZzApi.onFailedCallback() {
                @Override
                public void failed(ZzApiResponse response) {
                    execScript(String.format("eclear.onCompletedSetBodyCompositionMeterUserNo(false, %d)", -1));
                }
            }).exec();
        } else {
            execScript(String.format("eclear.onCompletedSetBodyCompositionMeterUserNo(false, %d)", -1));
        }
    }

    /**
     * Deletes the stored scale registration on the server, then locally. It needs a stored user id
     * and stored scale info that holds both MAC and UN; otherwise -403 or -1 is sent.
     */
    public void unpairBodyCompositionMeter(JSONObject messageData) {
        if (!ZzUtil.canReachNetwork(App.getInstance())) {
            execScript(String.format("eclear.onCompletedUnpairBodyCompositionMeter(false, %d)", -100));
            return;
        }
        JSONObject userInfo = App.getUserInfo();
        String user_id = userInfo != null ? userInfo.optString("user_id", null) : null;
        if (userInfo != null && user_id != null) {
            JSONObject jsonData = App.getBodyCompositionMeterInfo();
            String device_id = jsonData != null ? jsonData.optString("MAC", null) : null;
            String user_no = jsonData != null ? jsonData.optString("UN", null) : null;
            if (jsonData != null && device_id != null && user_no != null) {
                ApiScaleDeviceDelete.Param param = new ApiScaleDeviceDelete.Param(user_id, user_no, device_id);
                ApiScaleDeviceDelete api = new ApiScaleDeviceDelete(param);
                api.succeeded(new ZzApi.onSucceededCallback() {
                    @Override
                    public void succeeded(ZzApiResponse response) {
                        if (response instanceof ApiScaleDeviceDelete.Response) {
                            ApiScaleDeviceDelete.Response resp = (ApiScaleDeviceDelete.Response)response;
                            resp.parse();
                            // Error code 901 is handled like success: the local scale info is
                            // cleared and true is reported.
                            if (!resp.hasError() || resp.errorCode == 901) {
                                App.saveBodyCompositionMeterInfo(null);
                                execScript("eclear.onCompletedUnpairBodyCompositionMeter(true, 0)");
                            } else {
                                execScript(String.format("eclear.onCompletedUnpairBodyCompositionMeter(false, %d)", resp.errorCode));
                            }
                        } else {
                            execScript(String.format("eclear.onCompletedUnpairBodyCompositionMeter(false, %d)", -999));
                        }
                    }
                }).failed(new ZzApi.onFailedCallback() {
                    @Override
                    public void failed(ZzApiResponse response) {
                        execScript(String.format("eclear.onCompletedUnpairBodyCompositionMeter(false, %d)", -1));
                    }
                }).exec();
            } else {
                execScript(String.format("eclear.onCompletedUnpairBodyCompositionMeter(false, %d)", -1));
            }
        } else {
            execScript(String.format("eclear.onCompletedUnpairBodyCompositionMeter(false, %d)", -403));
        }
    }

    /**
     * Reads the edit and remove flags from params[0] (false when absent), plus uuid, time and the
     * type number. It builds a notification setting whose mode is always sound and vibration, and
     * reports the callback's result and error code. No reply is sent when params[0] is missing.
     */
    public void alarmSetting(JSONObject messageData) {
        JSONObject params = messageData.optJSONArray("params").optJSONObject(0);
        if (params != null) {
            boolean edit = params.optBoolean("edit");
            boolean remove = params.optBoolean("remove");
            String uuid = params.optString("uuid", "");
            String time = params.optString("time", "");
            EclearLocalNotification.Mode mode = EclearLocalNotification.Mode.soundAndVibration;
            int typeInt = params.optInt("type", 0);
            EclearLocalNotification.Type type = new EclearLocalNotification.Type(typeInt);
            EclearLocalNotification.Param param = new EclearLocalNotification.Param(edit, remove, uuid, time, mode, type);
            EclearLocalNotification.set(param, new EclearLocalNotification.Callback() {
                @Override
                public void complete(boolean result, int errorCode) {
                    execScript(String.format("eclear.onCompleteAlarmSetting(%s, %d)", result ? "true" : "false", errorCode));
                }
            });
        }
    }

    /**
     * Starts the CSV output; no reply is sent from here.
     */
    public void outputBodyDataToCSV(JSONObject messageData) {
        BodyDataManager.shared.outputToCSV();
    }

    /**
     * Shows a three-button dialog on linkedActivity with texts from params[0] and reports the
     * choice through onSelectedCsvShareActionCallback: positive 1, negative -1, neutral 0. A
     * dialog closed without pressing a button sends nothing, since no cancel listener is set.
     */
    public void csvShareAction(JSONObject messageData) {
        final JSONObject params = messageData.optJSONArray("params").optJSONObject(0);
        String message = params.optString("message", null);
        String positiveButtonTitle = params.optString("positiveButtonTitle", null);
        String negativeButtonTitle = params.optString("negativeButtonTitle", null);
        String neutralButtonTitle = params.optString("neutralButtonTitle", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(linkedActivity);
        builder.setMessage(message)
                .setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        execScript(String.format("eclear.onSelectedCsvShareActionCallback(%d)", 1));
                    }
                })
                .setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        execScript(String.format("eclear.onSelectedCsvShareActionCallback(%d)", -1));
                    }
                })
                .setNeutralButton(neutralButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        execScript(String.format("eclear.onSelectedCsvShareActionCallback(%d)", 0));
                    }
                });

        builder.show(); // 確認ダイアログ表示
    }

    /**
     * params[0] is a file path and params[1] the mode. The file is exposed through the
     * FileProvider authority, which must match the one declared in the manifest and cover the
     * file's location, and the MIME type comes from the content resolver. Mode 0 shares the file
     * itself with read permission granted, mode 1 sends its content as text, and other modes do
     * nothing.
     */
    public void csvShare(JSONObject messageData) {
        JSONArray params = messageData.optJSONArray("params");
        String path = params.optString(0, null);
        int type = params.optInt(1, 0);
        if (path != null) {
            File csvFile = new File(path);
            Uri contentUri = FileProvider.getUriForFile(App.getInstance().getApplicationContext(), "jp.co.velbemex.android.eclear.fileprovider", csvFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String mimeType = App.getInstance().getContentResolver().getType(contentUri);
            intent.setType(mimeType);// csv
            if (type == 0) {
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                App.getInstance().startActivity(intent);
            } else if (type == 1) {
                // The file is decoded with Java's "SJIS" charset and its lines are rejoined with
                // "\n" into one text extra. A read error shares nothing, and the stream is closed
                // in finally in every case.
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(csvFile);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis, "SJIS"));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        String lineConversion = new String(line.getBytes("UTF-8"), "UTF-8");
                        stringBuilder.append(lineConversion);
                        stringBuilder.append("\n");
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
                    App.getInstance().startActivity(intent);
                } catch (IOException ie) {
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ie) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the immediate overload to the main thread after delay milliseconds.
     */
    public void showIndicator(final String message, final String width, final String height, final boolean blocking, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showIndicator(message, width, height, blocking);
            }
        }, delay);
    }
    /**
     * message, width and height are placed between single quotes without escaping, so they must
     * not contain a quote or a backslash.
     */
    public void showIndicator(final String message, final String width, final String height, final boolean blocking) {
        String script = String.format("showIndicator('%s', '%s', '%s', %s)", message, width, height, blocking ? "true" : "false");
        instance.execScriptCallback.exec(script, null);
    }
    /**
     * Posts hideIndicator(0) to the page after delay milliseconds on the main thread.
     */
    public void hideIndicator(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                instance.execScriptCallback.exec("hideIndicator(0)", null);
            }
        }, delay);
    }

    /**
     * Passes the flag to onNewsBadgeStatusOffCallback; value must not be null, because it is
     * unboxed.
     */
    public void setBadge(Boolean value) {
        String script = String.format("eclear.onNewsBadgeStatusOffCallback(%s)", value ? "true" : "false");
        instance.execScriptCallback.exec(script, null);
    }

    //region プラットフォーム依存
    public void updateTheme(JSONObject messageData) {
        // no action.
    }

    /**
     * These two handlers do nothing on this platform but exist so that page messages naming them
     * are dispatched without a lookup error.
     */
    public void selectAction(JSONObject messageData) {
        // no action.
    }
    //endregion プラットフォーム依存


    public interface ExecScriptCallback {
        /**
         * Implementations run script in the page and hand its result to the ValueCallback. Every
         * caller here passes null for it except execScript(String, ValueCallback).
         */
        public void exec(String script, ValueCallback<String> value);
    }
}
