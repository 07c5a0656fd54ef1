/*
 * Keeps one shared Bluetooth LE controller that scans for two named devices, connects to each over
 * GATT, discovers its services and characteristics, and hands the resulting device objects to the
 * JavaScript bridge. A scan result must pass connectable, name, saved-address and duplicate
 * checks; then the scanner is stopped and a GATT connection starts. The connect and disconnect
 * callbacks later restart scanning through the shared mResumeScan flag. Discovered devices are
 * kept in a map keyed by address, and getDevice1/getDevice2 pick one per name from that map,
 * either by saved address or by the strongest signal above the RSSI threshold, storing a new
 * choice in default shared preferences. A disconnect marks the device as disconnecting, and two
 * seconds later a task clears it from the map, the scan-result list and its cached slot; a nested
 * run timer separately reports elapsed time to a delegate from a background thread.
 */
package jp.co.velbemex.android.eclear.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.velbemex.android.eclear.screen.JavaScriptInterface;
import jp.co.dorrato.zzlib.ZzLog;

import org.json.JSONObject;

/**
 * The static scan methods and the GATT callbacks' restarts act on sharedInstance, so any other
 * instance would keep its own map and slots that startScan and stopScan never touch.
 */
public class Eclear {

    // デバイス名
    public static final String deviceName1 = "HCT-BTP01-0";
    /**
     * These two names are the only ones passed to the scan filters and accepted in onScanResult.
     * Each also serves as the preferences key for that device's saved address and, with a
     * "-fwVersion" suffix, its firmware version.
     */
    public static final String deviceName2 = "HCT-BTP01-1";

    /**
     * RSSI閾値
     */
    public static int rssiThreshold = -75;

    // サービスUUID

    /**
     * ECLEARのサービスUUID
     */
    public static final String serviceUUID = "6e400011-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * デバイスインフォメーションサービスUUID
     */
    public static final String deviceInformationServiceUUID = "0000180a-0000-1000-8000-00805f9b34fb";

    /**
     * バッテリーサービスUUID
     */
    public static final String batteryServiceUUID = "0000180f-0000-1000-8000-00805f9b34fb";


    // キャラクタリスティックUUID

    /**
     * 書込みキャラクタリスティックUUID
     */
    public static final String writeCharacteristicUUID = "6e400012-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * 通知用キャラクタリスティックUUID
     */
    public static final String notifyCharacteristicUUID = "6e400013-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * ピン用キャラクタリスティックUUID
     */
    public static final String pinCharacteristicUUID = "6e400014-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * バッテリー用キャラクタリスティックUUID
     */
    public static final String batteryCharacteristicUUID = "00002a19-0000-1000-8000-00805f9b34fb";

    /**
     * ファームウェアリビジョン用キャラクタリスティックUUID
     */
    public static final String firmwareRevisionStringCharacteristicUUID = "00002a26-0000-1000-8000-00805f9b34fb";

    /**
     * Service data UUID
     */
    public static final String deviceUUIDString = "0000fe96-0000-1000-8000-00805f9b34fb";

    /**
     * シングルトン
     */
    public static Eclear sharedInstance = new Eclear();

    /**
     * Bluetoothマネージャ
     */
    public BluetoothManager mBluetoothManager;

    /**
     * Bluetoothアダプタ
     */
    public BluetoothAdapter mBluetoothAdapter;

    /**
     * Bluetooth LE スキャナー
     */
    public BluetoothLeScanner mBluetoothLeScanner;

    /**
     * 保持しておく Scan Results.
     */
    public List<ScanResult> scanResultList = new CopyOnWriteArrayList<>();

    // デバイス保持（見つけたらMapに追加する）
    private Map<String, EclearDevice> devices = new ConcurrentHashMap<>();

    // 本体デバイス情報

    private EclearDevice _device1;
    /**
     * Cached selection per name, filled lazily by getDevice1/getDevice2 and set back to null when
     * the device is lost or Bluetooth goes off. A null means the next getter call selects again.
     */
    private EclearDevice _device2;

    // 自動接続処理ステータス記憶用フラグ
    private static boolean mScanning = false;
    /**
     * Set when a scan result triggers a connection and the scanner is stopped for it. The
     * connected callback or the disconnect task, whichever sees it first, clears it and restarts
     * scanning; stopScan clears it to cancel that restart.
     */
    private static boolean mResumeScan = false;
    /**
     * True only between scan() starting the platform scanner and a stop, so stopScan does not stop
     * a scanner already stopped. mScanning, by contrast, stays true through the pause around a
     * connection and gates startScan.
     */
    private static boolean mLeScannerRunning = false;

    /**
     * コンストラクタ
     */
    public Eclear() {

        // Bluetoothマネージャとアダプタを取得
        mBluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        // sharedInstance runs this constructor at class load, so App.getInstance() must already
        // return the application context before Eclear is first used.
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // プロファイル(serviceListener)を設定。BluetoothStateの状態取得、設定
        mBluetoothAdapter.getProfileProxy(App.getInstance(), mBluetoothProfileServiceListener, BluetoothProfile.HEADSET);
    }

    /**
     * BluetoothアダプタのON/OFFを監視
     */
    private BluetoothProfile.ServiceListener mBluetoothProfileServiceListener = new BluetoothProfile.ServiceListener() {

        // プロファイル接続時
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            // Connection of the headset profile proxy is taken as the sign that Bluetooth is
            // available; the proxy itself is not kept.
            onBluetoothStateChange(true);
        }

        // プロファイル切断時
        @Override
        public void onServiceDisconnected(int profile) {

            // Losing the proxy is treated as Bluetooth turning off, which runs the cleanup below.
            onBluetoothStateChange(false);
        }
    };

    /**
     * BluetoothAdapterのON/OFF
     * @param enabled true: Bluetooth On false:Bluetoothが切れている状態
     */
    public void onBluetoothStateChange(boolean enabled) {
        ZzLog.d("onBluetoothStateChange : enabled = " + enabled);

        // Only the off case does work; turning on just logs, and nothing here restarts scanning.
        if (!enabled) {
            // PPJS (stopSearchDevice) を実行
            JavaScriptInterface.instance.stopSearchDevice(new JSONObject());

            // デバイスリストをクリア
            devices.clear();

            // デバイス情報をクリア
            if (_device1 != null) {
                // Each selected device is reported lost to the web layer before its slot is
                // cleared; its GATT is not closed here.
                JavaScriptInterface.notifyOnLostDevice(_device1);
                _device1 = null;
            }
            if (_device2 != null) {
                JavaScriptInterface.notifyOnLostDevice(_device2);
                _device2 = null;
            }
        }
    }

    /**
     * デバイス1
     * @return デバイス
     */
    public EclearDevice getDevice1() {
        // device() can return null when nothing qualifies, and then the next call searches again;
        // once non-null, the result stays cached until cleared.
        if (_device1 == null) {
            _device1 = device(deviceName1);
        }

        return _device1;
    }

    /**
     * デバイス2
     * @return デバイス
     */
    public EclearDevice getDevice2() {
        if (_device2 == null) {
            _device2 = device(deviceName2);
        }

        return _device2;
    }

    /**
     * デバイス接続解除
     * @param deviceName デバイス名
     */
    public void clearPairedDeviceId(String deviceName) {
        // ペアリングデバイス情報をクリア
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor editor = pref.edit();
        // In SharedPreferences, putting null removes the key, so pairedDeviceId then returns null
        // and device() falls back to strongest-signal selection.
        editor.putString(deviceName, null);
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        editor.commit();
    }

    /**
     * デバイスID保存
     * @param deviceId デバイスID
     * @param deviceName デバイス名
     */
    public void savePairedDeviceId(String deviceId, String deviceName) {
        // SharedPreferencesにデバイスIDを保存
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor editor = pref.edit();

        // The device name is the key, so at most one address is saved per name and saving again
        // overwrites it.
        editor.putString(deviceName, deviceId);
        editor.commit();
    }

    public String pairedDeviceId(String deviceName) {
        // Returns null when nothing is saved; device() and onScanResult read that null as not yet
        // paired.
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(deviceName, null);
    }

    /**
     * デバイスファームウェアクリア
     * @param deviceName デバイス名
     */
    public void clearPairedDeviceFwVersion(String deviceName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor editor = pref.edit();
        // Same preferences file as the address, but the "-fwVersion" suffix keeps the two keys
        // apart.
        editor.putString(deviceName + "-fwVersion", null);
        editor.commit();
    }

    /**
     * デバイスファームウェア保存
     * @param fwVersion ファームウェアバージョン
     * @param deviceName デバイス名
     */
    public void savePairedDeviceFwVersion(String fwVersion, String deviceName) {
        // The thread name is logged because device(), which calls this, is also reached from
        // onCharacteristicChanged on a GATT callback thread.
        ZzLog.d(String.format("<<<<< savePairedDeviceFwVersion : %s @ %s | thread = %s >>>>>", fwVersion, deviceName, Thread.currentThread().getName()));

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(deviceName + "-fwVersion", fwVersion);
        editor.commit();
    }

    /**
     * ファームウェア取得
     * @param deviceName デバイス名
     * @return ファームウェア no
     */
    public String pairedDeviceFwVersion(String deviceName) {
        // Unlike pairedDeviceId, the default is an empty string, so callers get "" rather than
        // null when no version was saved.
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(deviceName + "-fwVersion", "");
    }

    /**
     * スキャン開始
     *
     * @return true: スキャン開始 false:スキャン処理不要
     */
    public static boolean startScan() {
        // Skips when a scan session is already marked active or the adapter is off. The return
        // value says whether a scan was queued.
        if (!mScanning && sharedInstance.mBluetoothAdapter.isEnabled()) {

            ZzLog.i("<<<< startScan() >>>>>");
            // scan() is posted to the main looper rather than called directly, so it runs after
            // this method has already returned true.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Eclear.sharedInstance.scan();
                }
            });
            return true;
        } else {
            ZzLog.i(String.format("<<<< startScan() : skip | mScanning = %s , mBluetoothAdapter.isEnabled() = %s >>>>>", mScanning, sharedInstance.mBluetoothAdapter.isEnabled()));
        }

        return false;
    }

    /**
     * スキャン処理
     */
    public void scan() {

        // LE Scanner再起動チェック
        ZzLog.d(String.format("<<<<< scan() : mLeScannerRunning = %s | thread = %s >>>>>", mLeScannerRunning, Thread.currentThread().getName()));

        // mScanning marks the session and mLeScannerRunning marks the platform scanner as running;
        // onScanResult and stopScan reset them separately.
        mScanning = true;
        mLeScannerRunning = true;
        // スキャン条件
        if (mScanFilterList == null) {
            // Filters and settings are built once and reused by every restart from the GATT
            // callbacks. Filtering by the two names means the platform only delivers these devices
            // to mScanCallback.
            mScanFilterList = new ArrayList<>();
            // デバイス名が一致するもののみメインScanCallbackを呼ぶ
            ScanFilter scanFilter1 = new ScanFilter.Builder().setDeviceName(deviceName1).build();
            ScanFilter scanFilter2 = new ScanFilter.Builder().setDeviceName(deviceName2).build();
            mScanFilterList.add(scanFilter1);
            mScanFilterList.add(scanFilter2);
        }

        if (mScanSetting == null) {
            // Both branches build the same low-latency setting.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mScanSetting = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
            } else
            {
                mScanSetting = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
            }
        }

        if (mBluetoothLeScanner == null) {
            // The scanner is fetched once and kept, because stopScan and onScanResult must flush
            // and stop this same object.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        // stopScan needs this same callback object to stop the scan, which is why mScanCallback is
        // a single field.
        mBluetoothLeScanner.startScan(mScanFilterList, mScanSetting, mScanCallback);
    }
    /**
     * Built on the first scan() and kept for the lifetime of the instance.
     */
    List<ScanFilter> mScanFilterList = null;
    ScanSettings mScanSetting = null;

    /**
     * スキャン停止
     */
    public static void stopScan() {

        // The platform stop runs only if this class started the scanner and the adapter is on;
        // otherwise only the flags are reset.
        if (mLeScannerRunning && sharedInstance.mBluetoothAdapter.isEnabled() && sharedInstance.mBluetoothLeScanner != null) {

            ZzLog.d(String.format("<<<<< stopScan() : mBluetoothLeScanner.stopScan() >>>>>"));

            mLeScannerRunning = false;
            // Flushing first delivers any batched results to the callback before the scan is
            // stopped.
            sharedInstance.mBluetoothLeScanner.flushPendingScanResults(sharedInstance.mScanCallback);
            sharedInstance.mBluetoothLeScanner.stopScan(sharedInstance.mScanCallback);

        } else {

            ZzLog.d(String.format("<<<<< stopScan() : not called mBluetoothLeScanner.stopScan() >>>>>"));
        }

        // Clearing mResumeScan cancels a pending restart by the connected callback or the
        // disconnect task, so scanning also stays off after a connection that is still in
        // progress.
        mResumeScan = false;
        mScanning = false;
    }

    /**
     * 接続してたら通信断
     * @param device デバイス
     */
    public static void cancelConnectionWith(EclearDevice device) {
        if (device != null) {
            // This only disconnects. The STATE_DISCONNECTED callback later closes the GATT and
            // schedules removal of the device.
            device.mBluetoothGatt.disconnect();
            device.mBluetoothGatt = null;
        }
    }

    /**
     * Scan Callback
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            ZzLog.d(String.format("<<<<< onScanResult : callbackType = %d, mLeScannerRunning = %s, mScanning = %s, mResumeScan = %s >>>>>",
                    callbackType, mLeScannerRunning, mScanning, mResumeScan));
            // isConnectable exists from API 26; older versions skip this check and accept every
            // result.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (result.isConnectable() == false) {
                    return;
                }
            }
            BluetoothDevice bluetoothDevice = result.getDevice();
            String bluetoothDeviceName = bluetoothDevice.getName();
            String bluetoothDeviceAddress = bluetoothDevice.getAddress();

            // During a device's two-second disconnecting window its advertisements are ignored, so
            // it is not reconnected before DisconnectGattTask removes it.
            if (_device1 != null && _device1.address.equals(bluetoothDeviceAddress)) {
                if (_device1.disconnecting) {
                    ZzLog.d(String.format("<<<<< Device1 Disconnecting >>>>>"));
                    return;
                }
            }
            if (_device2 != null && _device2.address.equals(bluetoothDeviceAddress)) {
                if (_device2.disconnecting) {
                    ZzLog.d(String.format("<<<<< Device2 Disconnecting >>>>>"));
                    return;
                }
            }

            ZzLog.d(String.format("<<<<< Found device : %s | %s | rssi = %d | bondState = %d >>>>>", bluetoothDevice.getName(), bluetoothDevice.getAddress(), result.getRssi(), bluetoothDevice.getBondState()));

            // デバイス名が一致しないものは接続処理を行わない
            if (bluetoothDeviceName.equals(Eclear.deviceName1) || bluetoothDeviceName.equals(Eclear.deviceName2)) {

                // A null saved address means that name is not paired yet, so any device with that
                // name is accepted.
                String pairedDevice1Id = Eclear.sharedInstance.pairedDeviceId(Eclear.deviceName1);
                String pairedDevice2Id = Eclear.sharedInstance.pairedDeviceId(Eclear.deviceName2);
                boolean isIgnore = false;

                // デバイス1がペアリング済みの場合、保存したアドレス以外のデバイスには接続しない
                if (bluetoothDeviceName.equals(Eclear.deviceName1) && pairedDevice1Id != null) {
                    // Example: if the first name was saved with address A, an advertisement of
                    // that name from address B is ignored, while one from A goes on.
                    if (!bluetoothDeviceAddress.equals(pairedDevice1Id)) {
                        isIgnore = true;
                    }
                }

                // デバイス2がペアリング済みの場合、保存したアドレス以外のデバイスには接続しない
                if (bluetoothDeviceName.equals(Eclear.deviceName2) && pairedDevice2Id != null) {
                    if (!bluetoothDeviceAddress.equals(pairedDevice2Id)) {
                        isIgnore = true;
                    }
                }

                if (isIgnore) {
                    return;
                }

                // 同じデバイスに対して2回以上接続処理は行わない
                for (ScanResult item : scanResultList) {
                    // scanResultList holds one entry per address with a connection in progress or
                    // established. DisconnectGattTask removes the entry, which allows
                    // reconnection.
                    if (item.getDevice().getAddress().equals(bluetoothDeviceAddress)) {
                        return;
                    }
                }

                // The result is added to scanResultList only after connectGatt.
                // onServicesDiscovered later reads that stored result for its service data and
                // RSSI.
                ZzLog.d(String.format("<<<<< Found ECLEAR : %s | %s | rssi = %d >>>>>", bluetoothDeviceName, bluetoothDeviceAddress, result.getRssi()));

                ZzLog.d(String.format("<<<<< connect GATT to %s : %s >>>>>", bluetoothDeviceName, bluetoothDeviceAddress));
                ZzLog.d(String.format("<<<<< Bluetooth stop scan >>>>>"));

                // The scanner is stopped before connecting, and mResumeScan is set. The
                // STATE_CONNECTED callback restarts the scan, or the disconnect task does if the
                // connection ends first.
                mResumeScan = true;
                mLeScannerRunning = false;

                mBluetoothLeScanner.flushPendingScanResults(mScanCallback);
                // connectGatt uses autoConnect false, so it makes a direct connect attempt. Every
                // connection reports to the shared mGattCallback, which tells devices apart by
                // address or GATT object.
                mBluetoothLeScanner.stopScan(mScanCallback);

                // gatt connect
                bluetoothDevice.connectGatt(App.getInstance(), false, mGattCallback);

                // PPJS (onConnectingToDevice) を実行
                JavaScriptInterface.notifyOnConnectingToDevice(bluetoothDeviceName);

                // 接続処理開始。同じデバイスに対して2回以上接続処理を行わない様にscanResultListに登録
                scanResultList.add(result);
            }
        }

        // Failures are only logged. mScanning stays true as scan() set it, so startScan keeps
        // skipping until stopScan resets it.
        @Override
        public void onScanFailed(int errorCode) {
            ZzLog.d(String.format("<<<<< onScanFailed : errorCode = %d >>>>>", errorCode));
        }

        // Batched results are only logged; devices are handled only in onScanResult.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            ZzLog.d(String.format("<<<<< onBatchScanResults >>>>>"));
        }
    };

    /**
     * GATTコールバック (GATTの状態遷移)
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        /**
         * コネクションステート変更
         * @param gatt ギャット
         * @param status ステータス
         * @param newState 新状態
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // After connecting, service discovery starts; onServicesDiscovered finishes building
            // the device.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                ZzLog.d(String.format("<<<<< GATT : STATE_CONNECTED : ResumeScan = %s >>>>>", mResumeScan));

                // discover services
                gatt.discoverServices();

                // スキャン再開
                if (mResumeScan) {
                    ZzLog.d(String.format("<<<<< ResumeScan >>>>>"));

                    mResumeScan = false;

                    // The restart waits one second after the connection comes up and runs on the
                    // main looper, as startScan does.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            scan();
                        }
                    }, 1000);
                }

            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                ZzLog.d(String.format("<<<<< GATT : STATE_CONNECTING >>>>>"));

            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                ZzLog.d(String.format("<<<<< GATT : STATE_DISCONNECTING >>>>>"));

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                String address = gatt.getDevice().getAddress();

                ZzLog.d(String.format("<<<<< GATT : STATE_DISCONNECTED : %s >>>>>", address));

                // Gatt切断処理
                gatt.disconnect();
                // The GATT is closed at once, but the device's state is kept for two seconds so
                // the disconnecting flag can block reconnects in onScanResult.
                gatt.close();

                // disconnecting
                if (_device1 != null && _device1.address.equals(address)) {
                    _device1.disconnecting = true;
                }
                // The task runs 2000 ms later on the main looper and clears everything for this
                // address. If the device was never selected into a slot, only its map and
                // scan-result entries go.
                if (_device2 != null && _device2.address.equals(gatt.getDevice().getAddress())) {
                    _device2.disconnecting = true;
                }

                // disconnect処理. delay後に行う。
                new Handler(Looper.getMainLooper()).postDelayed(new DisconnectGattTask(gatt), 2000);
            }
        }

        /**
         * サービス発見
         * @param gatt GATT
         * @param status ステータス
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // On failure no device is registered, so it never enters devices and device() cannot
            // select it.
            if (status != BluetoothGatt.GATT_SUCCESS) {

                ZzLog.d(String.format("<<<<< onServicesDiscovered() status is not GATT_SUCCESS >>>>>"));
                return;
            }

            // A new device object is built on each successful discovery and replaces any earlier
            // map entry for the address at the end.
            EclearDevice eclearDevice = new EclearDevice(gatt.getDevice());
            eclearDevice.mBluetoothGatt = gatt;

            // setting pin data and rssi
            for (ScanResult scanResult : scanResultList) {
                if (eclearDevice.mBluetoothDevice.getAddress().equals(scanResult.getDevice().getAddress())) {
                    // pinCode gets the service data advertised under deviceUUIDString in the scan
                    // that started this connection, and rssi that scan's signal strength. With no
                    // matching result, both stay as the constructor left them.
                    byte[] serviceData = scanResult.getScanRecord().getServiceData(ParcelUuid.fromString(deviceUUIDString));
                    eclearDevice.pinCode = serviceData;
                    eclearDevice.rssi = scanResult.getRssi();
                    break;
                }
            }

            for (BluetoothGattService service : gatt.getServices()) {

                // UUID.toString gives lowercase text, matching the lowercase constants. The
                // else-if chain means each service fills at most one field.
                if (serviceUUID.equals(service.getUuid().toString())) {

                    eclearDevice.mBluetoothGattService = service;
                }

                else

                if (deviceInformationServiceUUID.equals(service.getUuid().toString())) {

                    eclearDevice.mFirmwareRevisionStringService = service;
                }

                else

                if (batteryServiceUUID.equals(service.getUuid().toString())) {

                    // This sets the battery characteristic from the battery service; a battery
                    // characteristic inside the main service, checked below, would overwrite it.
                    eclearDevice.mBatteryCharacteristic = service.getCharacteristic(UUID.fromString(batteryCharacteristicUUID));
                }
            }

            if (eclearDevice.mBluetoothGattService != null) {

                for (BluetoothGattCharacteristic characteristic : eclearDevice.mBluetoothGattService.getCharacteristics()) {

                    if (batteryCharacteristicUUID.equals(characteristic.getUuid().toString())) {

                        eclearDevice.mBatteryCharacteristic = characteristic;
                    }

                    else

                    if (writeCharacteristicUUID.equals(characteristic.getUuid().toString())) {

                        eclearDevice.mWriteCharacteristic = characteristic;
                    }

                    else

                    if (notifyCharacteristicUUID.equals(characteristic.getUuid().toString())) {

                        eclearDevice.mNotifyCharacteristic = characteristic;

                        // set notify enable
                        for (BluetoothGattDescriptor descriptor : eclearDevice.mNotifyCharacteristic.getDescriptors()) {
                            // ENABLE_NOTIFICATION_VALUE is written to each descriptor of the
                            // notify characteristic, and local delivery is then turned on with
                            // setCharacteristicNotification. onCharacteristicChanged needs both.
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            eclearDevice.mBluetoothGatt.writeDescriptor(descriptor);
                        }

                        eclearDevice.mBluetoothGatt.setCharacteristicNotification(eclearDevice.mNotifyCharacteristic, true);
                    }

                    else

                    if (pinCharacteristicUUID.equals(characteristic.getUuid().toString())) {

                        eclearDevice.mPinCharacteristic = characteristic;
                    }
                }
            }

            if (eclearDevice.mFirmwareRevisionStringService != null) {

                for (BluetoothGattCharacteristic characteristic : eclearDevice.mFirmwareRevisionStringService.getCharacteristics()) {

                    // Only the firmware revision string characteristic is kept from the device
                    // information service.
                    if (firmwareRevisionStringCharacteristicUUID.equals(characteristic.getUuid().toString())) {

                        eclearDevice.mFirmwareRevisionStringCharacteristic = characteristic;

                    }
                }
            }

            // Registering by address comes last, so device() and the read and RSSI callbacks see a
            // device only once its characteristics are filled in.
            devices.put(eclearDevice.mBluetoothDevice.getAddress(), eclearDevice);
        }

        /**
         * RSSIの読み込み
         *
         * @param gatt GATT
         * @param rssi RSSI
         * @param status ステータス
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            String address = gatt.getDevice().getAddress();
            String name = gatt.getDevice().getName();

            // The stored RSSI is updated so device() can compare signal strength between devices
            // of the same name.
            if (Eclear.this.devices.containsKey(address)) {
                Eclear.this.devices.get(address).rssi = rssi;
            }

            // デバイス登録済みの場合は以降の処理を行わない。
            if (name.equals(deviceName1) && _device1 != null) {
                // Once the slot for this name is filled, no further read is scheduled, and polling
                // stops.
                return;
            }
            if (name.equals(deviceName2) && _device2 != null) {
                return;
            }

            // A device no longer in the map, for example removed after a disconnect, also ends the
            // polling.
            EclearDevice eclearDevice = Eclear.this.devices.get(address);
            if (eclearDevice == null) {
                return;
            }

            final BluetoothGatt fGatt = eclearDevice.mBluetoothGatt;

            // Each callback schedules the next read one second later, giving about one read per
            // second until a device is selected or removed.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    fGatt.readRemoteRssi();
                }
            }, 1000);
        }

        /**
         * キャラクタリスティックが読み込まれた。
         * @param gatt GATT
         * @param characteristic キャラクタリスティック
         * @param status ステータス
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // Reads are routed by GATT object identity, not address; a device whose mBluetoothGatt
            // was cleared by cancelConnectionWith no longer receives them.
            for (Map.Entry<String, EclearDevice> entry : devices.entrySet()) {

                if (entry.getValue().mBluetoothGatt == gatt) {

                    entry.getValue().characteristicRead(characteristic, status);
                    break;
                }
            }
        }

        /**
         * キャラクタリスティック書込み
         * @param gatt GATT
         * @param characteristic キャラクタリスティック
         * @param status ステータス
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // do nothing
        }

        /**
         * キャラクタリスティックの変更
         *
         * @param gatt GATT
         * @param characteristic キャラクタリスティック
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // These getter calls can select and save a device as a side effect when a slot is
            // empty and device() finds a match.
            EclearDevice device1 = Eclear.sharedInstance.getDevice1();
            EclearDevice device2 = Eclear.sharedInstance.getDevice2();

            // Each slot is checked on its own against the sender's address, so a notification
            // reaches every selected device with that address.
            if (device1 != null && device1.mBluetoothDevice.getAddress().equals(gatt.getDevice().getAddress())) {
                device1.characteristicChanged(characteristic);
            }

            if (device2 != null && device2.mBluetoothDevice.getAddress().equals(gatt.getDevice().getAddress())) {
                device2.characteristicChanged(characteristic);
            }
        }
    };

    /**
     * 切断処理。
     */
    private class DisconnectGattTask implements Runnable {

        /**
         * The GATT of the disconnected device, used only for its address; it was already closed in
         * onConnectionStateChange.
         */
        private BluetoothGatt mGatt;

        public DisconnectGattTask(BluetoothGatt gatt) {
            mGatt = gatt;
        }

        @Override
        public void run() {

            // The lost notification and destroy happen only for a device held in a slot; others
            // are only dropped from the map below.
            if (_device1 != null && _device1.mBluetoothDevice.getAddress().equals(mGatt.getDevice().getAddress())) {

                JavaScriptInterface.notifyOnLostDevice(_device1);
                devices.remove(mGatt.getDevice().getAddress());
                _device1.destroy();
                _device1 = null;
            }
            if (_device2 != null && _device2.mBluetoothDevice.getAddress().equals(mGatt.getDevice().getAddress())) {

                JavaScriptInterface.notifyOnLostDevice(_device2);
                devices.remove(mGatt.getDevice().getAddress());
                _device2.destroy();
                _device2 = null;
            }
            // Removes the map entry even when no slot held the device.
            devices.remove(mGatt.getDevice().getAddress());

            // 接続済みデバイスリスト削除
            for (int i = 0; i < scanResultList.size(); i++) {
                // Only the first matching entry is removed; onScanResult adds at most one per
                // address.
                if (scanResultList.get(i).getDevice().getAddress().equals(mGatt.getDevice().getAddress())) {
                    scanResultList.remove(i);
                    break;
                }
            }

            ZzLog.d(String.format("<<<<< devices.size = %d, scanResultList.size = %d >>>>>", devices.size(), scanResultList.size()));

            // Resumes scanning after a connection that ended without reaching STATE_CONNECTED,
            // since that callback is the other place that clears the flag. This calls scan()
            // directly and bypasses the check in startScan.
            if (mResumeScan) {
                ZzLog.d(String.format("<<<<< ResumeScan >>>>>"));
                mResumeScan = false;
                scan();
            }

            mGatt = null;
        }
    }


    /**
     * 実行タイマー。
     */
    public static class RunTimer {

        /**
         * Delegate methods are called on the timer's executor thread, not the main thread.
         */
        public interface Delegate {

            /**
             * Called about every 100 ms with the total elapsed and target milliseconds.
             */
            void onTimer(long elapsedMsec, long settingMsec);

            /**
             * Called once per run when the elapsed time reaches the target, after the timer has
             * stopped itself.
             */
            void onEndTimer();
        }

        protected Delegate mDelegate = null;

        /**
         * The constructor sets it, and stop() resets it to -1.
         */
        protected int mRunTimeMin = -1;

        /**
         * Time counted before the latest pause; the current stretch is added on from mStartedMsec.
         */
        protected long mElapsedMsec = 0;

        /**
         * -1 while paused, which resume() uses to tell a paused timer from a running one.
         */
        protected long mStartedMsec = -1;

        /**
         * Each run gets a fresh single-thread executor, and shutting it down is how its timer loop
         * is told to end.
         */
        private ExecutorService mExecutor;

        public RunTimer(int runTimeMin, Delegate delegate) {

            mRunTimeMin = runTimeMin;
            mDelegate = delegate;
        }

        public void start() {

            ZzLog.d("RunTimer", getClass().getSimpleName() + " : start()");

            // start resets elapsed time to zero, so calling it again restarts from the beginning.
            // Any previous executor is shut down so its loop exits.
            mStartedMsec = System.currentTimeMillis();
            mElapsedMsec = 0;

            if (mExecutor != null) {

                mExecutor.shutdown();
                mExecutor = null;
            }

            mExecutor = Executors.newSingleThreadExecutor();

            // The loop reads mExecutor when it begins, which is why the assignment comes before
            // submit.
            mExecutor.submit(mTimerProc);
        }

        public void pause() {

            ZzLog.d("RunTimer", getClass().getSimpleName() + " : pause()");

            mExecutor.shutdown();
            // Example: start at t=0 and pause at t=5000 give mElapsedMsec 5000; resume at t=8000,
            // and a tick at t=10000 reports 5000 + 2000 = 7000.
            mElapsedMsec = mElapsedMsec + System.currentTimeMillis() - mStartedMsec;
            mExecutor = null;
            mStartedMsec = -1;
        }

        public void resume() {

            ZzLog.d("RunTimer", getClass().getSimpleName() + " : resume()");

            // Resume acts only after pause, when mStartedMsec is -1; otherwise it does nothing, so
            // a running timer never gets a second loop.
            if (mStartedMsec == -1) {

                mStartedMsec = System.currentTimeMillis();

                mExecutor = Executors.newSingleThreadExecutor();
                mExecutor.submit(mTimerProc);
            }
        }

        public void stop() {

            ZzLog.d("RunTimer", getClass().getSimpleName() + " : stop()");

            if (mExecutor != null) {

                mExecutor.shutdown();
                mExecutor = null;
            }

            // Resets the minutes and elapsed time but leaves mStartedMsec as it was.
            mRunTimeMin = -1;
            mElapsedMsec = 0;
        }

        /**
         * Ends the loop only; unlike stop, it keeps the configured minutes and elapsed time.
         */
        public void destroy() {

            ZzLog.d("RunTimer", getClass().getSimpleName() + " : destroy()");

            if (mExecutor != null) {

                mExecutor.shutdown();
                mExecutor = null;
            }
        }

        private Runnable mTimerProc = new Runnable() {

            @Override
            public void run() {

                // Example: 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms. It is read once per
                // loop run, so a new value takes effect at the next start or resume.
                long settingMsec = mRunTimeMin * 60 * 1000;
                // The loop keeps its own executor reference, so it still sees that executor's
                // shutdown after start, pause or stop replace or null mExecutor.
                ExecutorService executor = mExecutor;

                while (!executor.isShutdown()) {

                    long elapsedMsecTotal = mElapsedMsec + (System.currentTimeMillis() - mStartedMsec);

                    ZzLog.d("RunTimer", String.format("elapsedMsecTotal = %d, settingMsec = %d", elapsedMsecTotal, settingMsec));

                    if (mDelegate != null) {
                        mDelegate.onTimer(elapsedMsecTotal, settingMsec);
                    }

                    // On reaching the target, stop() shuts down this loop's executor, so
                    // onEndTimer runs once and the loop exits after the current sleep.
                    if (elapsedMsecTotal >= settingMsec) {

                        stop();

                        if (mDelegate != null) {
                            mDelegate.onEndTimer();
                        }
                    }

                    // The interrupt is swallowed; only the executor's shutdown flag ends the loop.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
    }

    /**
     * Selects the device for a name from discovered devices: by saved address if one exists, or
     * else by the strongest signal above rssiThreshold, which is then saved as the pairing.
     */
    public EclearDevice device(String deviceName) {

        String pairedDeviceId = pairedDeviceId(deviceName);

        if (pairedDeviceId != null) {

            EclearDevice ret = null;

            for (Map.Entry<String, EclearDevice> entry : devices.entrySet()) {

                EclearDevice item = entry.getValue();

                String name = item.mBluetoothDevice != null ? item.mBluetoothDevice.getName() : "";
                String address = item.mBluetoothDevice != null ? item.mBluetoothDevice.getAddress() : "";

                // With a saved address, only a device with both the name and that address matches.
                // If none is in the map, null comes back with no fallback to signal strength.
                if (deviceName.equals(name) && address.equals(pairedDeviceId)) {

                    ret = item;
                }
            }

            return ret;

        } else {

            EclearDevice ret = null;
            // 0 means nothing chosen yet. The first matching device is taken, then any with a
            // strictly higher RSSI replaces it.
            int rssi = 0;

            for (Map.Entry<String, EclearDevice> entry : devices.entrySet()) {

                EclearDevice item = entry.getValue();

                if (deviceName.equals(item.mBluetoothDevice.getName())) {

                    // RSSIが大きい方を使う
                    if (rssi == 0 || rssi < item.rssi) {
                        ret = item;
                        rssi = ret.rssi;
                    }
                }
            }

            // Example: matches at -80 and -60 choose -60, and since -60 > -75 its address is saved
            // and returned. If the best were -80, or nothing matched so -100 is used, null is
            // returned and nothing is saved.
            int rssiWk = ret != null ? ret.rssi : -100;

            if (rssiWk > Eclear.rssiThreshold) {

                // Saving sends later calls and onScanResult down the saved-address path, so this
                // choice holds until clearPairedDeviceId.
                savePairedDeviceId(ret.mBluetoothDevice.getAddress(), deviceName);

                // The firmware version is saved only when the device already has a non-empty
                // revision; otherwise any earlier saved value stays.
                if (!TextUtils.isEmpty(ret.firmwareRevision)) {

                    savePairedDeviceFwVersion(ret.firmwareRevision, deviceName);
                }

                return ret;
            }

            return null;
        }
    }
}
