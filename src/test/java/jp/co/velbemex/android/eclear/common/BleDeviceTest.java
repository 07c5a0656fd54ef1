/*
 * Tests the muscle-stimulation device over BLE through the bridge, with Robolectric's Bluetooth
 * shadows as the host and the test playing the device. setUp resets static search and timer state
 * that survives between tests, enables the adapter and hands Eclear a headset proxy. A test first
 * calls connectingDevice1 to make a scan result visible and start searchDevice, then connect to
 * offer the device's services and report it connected, and foundDevice1 runs both and advances the
 * looper until the page is told of the device. The test then drives bridge calls and checks the
 * bytes written to the GATT, the status the page reads back, and the scripts the page receives.
 */
package jp.co.velbemex.android.eclear.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;
import jp.co.velbemex.android.eclear.screen.JavaScriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The muscle-stimulation device over BLE, through the bridge. Robolectric's Bluetooth shadows are
 * the host; the test plays the device: its advertisement (name, pin in service data fe96, rssi),
 * its services, its connection. The run timer is instrumented so that it reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.velbemex.android.eclear.common.Eclear$RunTimer")
public class BleDeviceTest {
    /**
     * The advertisement is three AD structures of length then type. Flags {2, 1, 6}; complete
     * local name (type 9) "HCT-BTP01-0", 11 characters plus the type byte, hence 12; and service
     * data (type 0x16) for UUID fe96, written little-endian, carrying the pin bytes 1, 2, 3, 4.
     */
    private static final byte[] ADVERTISEMENT = {2, 1, 6, 12, 9, 'H', 'C', 'T', '-', 'B', 'T', 'P', '0', '1', '-', '0',
            7, 0x16, (byte) 0x96, (byte) 0xFE, 1, 2, 3, 4};
    @Rule
    public Cloud cloud = new Cloud();
    private BluetoothAdapter adapter;
    private BluetoothProfile headset;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    /**
     * Kept so that connect's pin characteristic can be checked after later steps.
     */
    private BluetoothGattCharacteristic pin;

    @Before
    public void setUp() throws Exception {
        Page.grantInstallPermissions();
        // These flags and Device's statics are static, so one test's search or timer would
        // otherwise carry into the next.
        for (String flag : new String[] {"mScanning", "mResumeScan", "mLeScannerRunning"}) {
            ReflectionHelpers.setStaticField(Eclear.class, flag, false);
        }
        Class<?> device = Class.forName(JavaScriptInterface.class.getName() + "$Device");
        ReflectionHelpers.setStaticField(device, "stopSearchFlg", false);
        ReflectionHelpers.setStaticField(device, "mRunTimer", null);
        ReflectionHelpers.setStaticField(device, "runningStatus", 0);
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // the headset profile proxy the host hands to Eclear's listener (only equals is called on it)
        headset = (BluetoothProfile) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BluetoothProfile.class}, (proxy, method, args) -> proxy == args[0]);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        scanner = adapter.getBluetoothLeScanner();
    }

    /** searchDevice; the device is found by its advertisement and its connection begins. */
    private Page connectingDevice1() {
        Page page = Page.open();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(Eclear.deviceName1);
        shadowOf(scanner).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -60, 0));
        page.post("searchDevice");
        Page.waitFor("eclear.onNotifyConnectingToDevice({type: 'device1'})");
        // The app's connect call has created a GATT for the device by now, and the test plays that
        // connection.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        return page;
    }

    /** The device's services (its own, with or without the write characteristic; information; battery); it connects. */
    private void connect(boolean writable) {
        BluetoothGattService eclear = new BluetoothGattService(UUID.fromString(Eclear.serviceUUID), 0);
        if (writable) {
            // Properties 8 and 2 are PROPERTY_WRITE and PROPERTY_READ. Passing false leaves out
            // the write characteristic, to test a device that cannot take commands.
            eclear.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(Eclear.writeCharacteristicUUID), 8, 0));
        }
        pin = new BluetoothGattCharacteristic(UUID.fromString(Eclear.pinCharacteristicUUID), 8, 0);
        eclear.addCharacteristic(pin);
        BluetoothGattService information = new BluetoothGattService(UUID.fromString(Eclear.deviceInformationServiceUUID), 0);
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(UUID.fromString(Eclear.firmwareRevisionStringCharacteristicUUID), 2, 0);
        firmware.setValue("1.0.2");
        information.addCharacteristic(firmware);
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString(Eclear.batteryServiceUUID), 0);
        battery.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(Eclear.batteryCharacteristicUUID), 2, 0));
        shadowOf(gatt).addDiscoverableService(eclear);
        shadowOf(gatt).addDiscoverableService(information);
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(gatt).setRssi(-60);
        // The connection change lets the app discover the services added above and read the
        // firmware "1.0.2" and the rssi of -60.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** searchDevice; the device is found, connected, its services found, paired. */
    private Page foundDevice1(boolean writable) {
        Page page = connectingDevice1();
        connect(writable);
        // the search loop finds it after 1 s and prepares it: firmware read, then the pin written 500 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Page.waitFor("eclear.notifyFound({type: 'device1'})");
        return page;
    }

    private byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /**
     * The status lists both devices, and device1 may be at either index. running is a top-level
     * field, so it is copied into the returned device object.
     */
    private static JSONObject device1Status(Page page) throws Exception {
        Page.clearScripts();
        page.post("requestDeviceStatus");
        String script = Page.waitFor("eclear.notifyStatus(");
        JSONObject status = new JSONObject(script.substring("eclear.notifyStatus(".length(), script.length() - 1));
        JSONArray devices = status.getJSONArray("devices");
        JSONObject device1 = devices.getJSONObject(devices.getJSONObject(0).getString("type").equals("device1") ? 0 : 1);
        return device1.put("running", status.getInt("running"));
    }

    @Test
    public void deviceFoundRunsAndIsUnpaired() throws Exception {
        Page page = foundDevice1(true);
        // The pin command is 0xCD followed by the four pin bytes taken from the advertisement's
        // service data.
        assertArrayEquals(new byte[] {(byte) 0xCD, 1, 2, 3, 4}, written());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONObject status = device1Status(page);
        assertTrue(status.getBoolean("connected"));
        assertTrue(status.getBoolean("paired"));
        assertEquals("1.0.2", status.getString("fwVersion"));
        assertEquals(UUID.fromString(Eclear.batteryCharacteristicUUID),
                Eclear.sharedInstance.getDevice1().mBatteryCharacteristic.getUuid());

        page.post("requestStart", 1);
        // The start command ends with the 1 passed to requestStart.
        assertArrayEquals(new byte[] {0x57, 0x53, 0x54, 1}, written());
        assertEquals(1, device1Status(page).getInt("running"));
        // The run timer reads Robolectric's clock, so a minute of looper time lets a one-minute
        // run reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Page.waitFor("eclear.notifyEndTimer()");
        // then the timer's thread stops the device: its stop command (blank in the first commit) is written
        for (long end = System.currentTimeMillis() + 10000; written().length > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The loop above waits up to 10 s of real time for the timer's thread to write the stop
        // command, and this checks the command it wrote.
        assertArrayEquals(new byte[] {}, written());
        assertEquals(0, device1Status(page).getInt("running"));

        // The level is given as the string "20". The command the app writes for it carries 16 as
        // its last byte.
        page.post("setDeviceStatus", new JSONObject().put("id", "device1").put("mode", "c").put("level", "20"));
        assertArrayEquals(new byte[] {0x4D, 0x53, 0x50, 16}, written());
        page.post("requestPause");
        assertArrayEquals(new byte[] {}, written());
        // After a pause the status reads running 2, and after the stop below it reads 0.
        assertEquals(2, device1Status(page).getInt("running"));
        page.post("requestStop");
        assertEquals(0, device1Status(page).getInt("running"));

        page.post("unpairDevice", new JSONObject().put("id", "device1"));
        Page.waitFor("onCompleteUnpair()");
        assertFalse(device1Status(page).getBoolean("paired"));
        page.post("stopSearchDevice");
        Page.waitFor("eclear.notifyStopScan()");
        // No scan callbacks remain, which shows the scan itself has stopped and not only the
        // page's view of it.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void disconnectDeviceDropsTheLinkAndTheDeviceIsLost() throws Exception {
        Page page = foundDevice1(true);
        EclearDevice device1 = Eclear.sharedInstance.getDevice1();
        page.post("disconnectDevice", new JSONObject().put("id", "device1"));
        // The app drops its GATT reference straight away, before the host reports the link down.
        assertNull(device1.mBluetoothGatt);
        // the host reports the link down; the app lets the device go 2 s later and the search loop tells the page
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Page.waitFor("eclear.notifyLost({type: 'device1'})");
        assertFalse(device1Status(page).getBoolean("connected"));
    }

    @Test
    public void bluetoothTurningOffLosesTheDevice() throws Exception {
        Page page = foundDevice1(true);
        Page.clearScripts();
        // Bluetooth turns off: the adapter is disabled and the host disconnects the profile proxy
        shadowOf(adapter).setEnabled(false);
        // Closing the proxy makes the host disconnect Eclear's profile listener, which together
        // with the disabled adapter stops the scan and loses the device.
        adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        Page.waitFor("eclear.notifyStopScan()");
        Page.waitFor("eclear.notifyLost({type: 'device1'})");
        assertFalse(device1Status(page).getBoolean("connected"));
    }

    @Test
    public void deviceWithoutWriteCharacteristicIsPreparedAndStartedWithoutWrites() throws Exception {
        Page page = foundDevice1(false);
        // the prepare steps' commands have nowhere to go until the write characteristic is there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.post("requestStart", 1);
        JSONObject status = device1Status(page);
        assertTrue(status.getBoolean("connected"));
        assertEquals(1, status.getInt("running"));
    }

    @Test
    public void searchStoppedWhileConnectingStaysStoppedAndALostUnchosenDeviceIsForgotten() throws Exception {
        Page page = connectingDevice1();
        // Stopping before connect means the device is never chosen, so later connection events
        // must not start a new scan.
        page.post("stopSearchDevice");
        // the search loop ends at its next turn, before the device is chosen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        connect(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        // the link drops; 2 s later its closed connection is let go
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertFalse(device1Status(page).getBoolean("connected"));
    }

    /**
     * Starting a running timer again should leave only one thread ticking. Ticks are counted per
     * thread, so two keys show that the second start ran on a new thread.
     */
    @Test
    public void timerStartedAgainRunsOnce() throws Exception {
        Map<Thread, Integer> ticks = new ConcurrentHashMap<>();
        Eclear.RunTimer timer = new Eclear.RunTimer(1, new Eclear.RunTimer.Delegate() {
            @Override
            public void onTimer(long elapsedMsec, long settingMsec) {
                ticks.merge(Thread.currentThread(), 1, Integer::sum);
            }

            @Override
            public void onEndTimer() {
            }
        });
        timer.start();
        waitUntil(() -> ticks.size() == 1);
        timer.start();
        waitUntil(() -> ticks.size() == 2);
        // After 200 ms for the old thread to stop, the map is cleared. Over the next 500 ms only
        // one thread may add ticks again.
        Thread.sleep(200);
        ticks.clear();
        Thread.sleep(500);
        timer.destroy();
        assertEquals(1, ticks.size());
    }

    /**
     * Polls every 10 ms for up to 10 s of real time, then asserts, so a condition that never holds
     * fails the test instead of hanging it.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
