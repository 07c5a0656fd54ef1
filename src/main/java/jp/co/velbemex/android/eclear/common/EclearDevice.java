/*
 * Wraps one Bluetooth LE device connection. It holds the GATT handle and characteristics that
 * outside code assigns, decodes notification bytes into a Status snapshot, and sends short byte
 * commands. Incoming data arrives through characteristicRead and characteristicChanged. Outgoing
 * commands all pass through write, except the PIN, which goes to its own characteristic. prepare
 * staggers the first reads once the characteristics are in place, and the nested classes and
 * static helpers convert between one-byte device codes and mode or part strings.
 */
package jp.co.velbemex.android.eclear.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import jp.co.velbemex.android.eclear.screen.JavaScriptInterface;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.util.AppUtil;

public class EclearDevice {
    /**
     * Set by prepare so the startup sequence is scheduled at most once per instance; no shown
     * method resets it, not even destroy.
     */
    public boolean prepared = false;
    public BluetoothDevice mBluetoothDevice;
    public BluetoothGatt mBluetoothGatt;
    public String firmwareRevision = "";
    /**
     * Characteristic fields are assigned from outside. characteristicRead matches them by
     * reference and write checks them for null, so they must be the same objects the GATT
     * callbacks deliver.
     */
    public BluetoothGattCharacteristic mBatteryCharacteristic;
    public BluetoothGattCharacteristic mWriteCharacteristic;
    public BluetoothGattCharacteristic mNotifyCharacteristic;
    public BluetoothGattCharacteristic mPinCharacteristic;
    public BluetoothGattService mBluetoothGattService;
    public BluetoothGattCharacteristic mFirmwareRevisionStringCharacteristic;
    public BluetoothGattService mFirmwareRevisionStringService;
    /**
     * writePinCode reads indices 0 to 3, so this needs at least four bytes; prepare skips the PIN
     * step when it is null.
     */
    public byte[] pinCode;
    public String name = "";
    public String address = "";
    public int rssi;
    public boolean disconnecting = false;
    /**
     * One Status per device, updated in place by characteristicChanged rather than replaced, so
     * holders of this reference see new values.
     */
    public Status status = new Status();

    /**
     * Notification bytes are assigned to these int fields directly as signed Java bytes, so each
     * value lies in -128..127.
     */
    public class Status {
        public EclearDeviceMode mode = new EclearDeviceMode("");
        public EclearDevicePart part = new EclearDevicePart("");
        public int runTimeSettingMin = 0;
        public int runTimeMin = 0;
        public int runTimeSec = 0;
        /**
         * Starts at 1 until the first status notification; incoming levels are stored unclamped,
         * while setMode caps outgoing ones at LevelMax.
         */
        public int level = 1;
        public int batteryLevel = 0;

        public String getRunTimeSettingMinStr() {
            return String.format("", runTimeSettingMin);
        }

        public String getRunTimeMinStr() {
            return String.format("", runTimeMin);
        }

        public String getRunTimeSecStr() {
            return String.format("", runTimeSec);
        }
    }

    /**
     * Stores the mode as a string; the setters accept a letter or a device byte, and
     * getDeviceModeByte turns it back into a command byte.
     */
    public class EclearDeviceMode {
        private String deviceMode;

        public EclearDeviceMode(String deviceMode) {
            this.deviceMode = deviceMode;
        }

        /**
         * Switching on a null String throws NullPointerException, so callers must pass a non-null
         * mode.
         */
        public void setDeviceModeStr(String mode) {
            String deviceModeStr = "";
            switch (mode) {
                case "A":
                    deviceModeStr = "";
                    break;
                case "B":
                    break;
                case "C":
                    deviceModeStr = "";
                    break;
                case "D":
                    deviceModeStr = "";
                    break;
                default:
                    deviceModeStr = "";
                    break;
            }
            deviceMode = deviceModeStr;
        }

        /**
         * Decodes byte 2 of a status notification, compared as a signed byte against 65, 66, 75
         * and 80, the same codes getDeviceModeByte returns for A, B, K and P.
         */
        public void setDeviceModeByte(byte mode) {
            String deviceModeStr = "";
            switch (mode) {
                case 65:
                    break;
                case 66:
                    deviceModeStr = "";
                    break;
                case 75:
                    deviceModeStr = "";
                    break;
                case 80:
                    deviceModeStr = "";
                    break;
            }
            deviceMode = deviceModeStr;
        }

        public String getDeviceModeStr() {
            String deviceModeStr = "";
            if (deviceMode.equals("")) {
                deviceModeStr = "";
            } else if (deviceMode.equals("")) {
                deviceModeStr = "";
            } else if (deviceMode.equals("")) {
                deviceModeStr = "";
            } else if (deviceMode.equals("")) {
                deviceModeStr = "";
            } else {
                deviceModeStr = "";
            }
            return deviceModeStr;
        }

        /**
         * Starts from 0x41, so any stored mode that matches no branch is sent as A.
         */
        public int getDeviceModeByte() {
            int deviceModeByte = 0x41; //"A"
            if (deviceMode.equals("")) {
                deviceModeByte = 0x41; //"A"
            } else if (deviceMode.equals("")) {
                deviceModeByte = 0x42; //"B"
            } else if (deviceMode.equals("")) {
                deviceModeByte = 0x4B; //"K"
            } else if (deviceMode.equals("")) {
                deviceModeByte = 0x50; //"P"
            }
            return deviceModeByte;
        }

    }

    /**
     * Same pattern as EclearDeviceMode, but for the body part byte carried in status notifications
     * and commands.
     */
    public class EclearDevicePart {
        private String devicePart;

        public EclearDevicePart(String devicePart) {
            this.devicePart = devicePart;
        }

        /**
         * Stores the argument as given, with no translation, unlike setDevicePartByte.
         */
        public void setDevicePartStr(String devicePart) {
            this.devicePart = devicePart;
        }

        /**
         * Fed byte 1 of a status notification; the codes match B, L and W in getDevicePartByte.
         */
        public void setDevicePartByte(byte devicePart) {
            String devicePartStr = "";
            switch (devicePart) {
                case 66: //"B"
                    devicePartStr = "";
                    break;
                case 76: //"L"
                    devicePartStr = "";
                    break;
                case 87: //"W"
                    devicePartStr = "";
                    break;
            }
            this.devicePart = devicePartStr;
        }

        public String getDevicePartStr() {
            return devicePart;
        }

        /**
         * Falls back to 0x53 (S) when the stored part matches no branch.
         */
        public int getDevicePartByte() {
            int devicePartByte = 0x53; //"S"
            if (devicePart.equals("")) {
                devicePartByte = 0x53; //"S"
            } else if (devicePart.equals("")) {
                devicePartByte = 0x42; //"B"
            } else if (devicePart.equals("")) {
                devicePartByte = 0x57; //"W"
            } else if (devicePart.equals("")) {
                devicePartByte = 0x4C; //"L"
            }
            return devicePartByte;
        }
    }

    /**
     * Drops every GATT reference but does not itself close or disconnect the BluetoothGatt, and
     * leaves status, name, address and prepared as they were. Afterwards write and writePinCode
     * skip quietly because their characteristics are null.
     */
    public void destroy() {
        ZzLog.d("<<<<< EclearDevice : destroy >>>>>");
        mBluetoothDevice = null;
        mBluetoothGatt = null;
        mBluetoothGattService = null;
        mFirmwareRevisionStringService = null;
        mBatteryCharacteristic = null;
        mWriteCharacteristic = null;
        mNotifyCharacteristic = null;
        mPinCharacteristic = null;
        mFirmwareRevisionStringCharacteristic = null;
    }

    /**
     * Copies name and address at construction, so they stay readable after destroy clears
     * mBluetoothDevice.
     */
    public EclearDevice(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
        this.name = this.mBluetoothDevice.getName();
        this.address = this.mBluetoothDevice.getAddress();
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper 500 ms after construction and dereferences
                // mBluetoothGatt, so the caller must assign it within that time. The RSSI value
                // comes back through the GATT callback, not here.
                EclearDevice.this.mBluetoothGatt.readRemoteRssi();
            }
        },500);
    }

    /**
     * Acts only on the firmware revision characteristic, matched by object identity; every other
     * read is just logged.
     */
    public void characteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        String ver = "";
        if (characteristic == this.mFirmwareRevisionStringCharacteristic) {
            // getStringValue(0) decodes the whole value from offset 0 as UTF-8 text.
            this.firmwareRevision = characteristic.getStringValue(0);
            ZzLog.d("<<<<< characteristicRead : FirmwareRevisionStringCharacteristic | " + this.name + " , " + this.firmwareRevision + " >>>>>");
            ver = Eclear.sharedInstance.pairedDeviceFwVersion(this.name);
            // Saves the version under this device's name only when it is non-empty and differs
            // from the stored one. For example, stored 1.0 and read 1.1 saves; reading 1.0 again,
            // or an empty value, saves nothing.
            if (!TextUtils.isEmpty(this.firmwareRevision) && !TextUtils.equals(this.firmwareRevision, ver)) {
                Eclear.sharedInstance.savePairedDeviceFwVersion(this.firmwareRevision, this.name);
            }
        } else {
            ZzLog.d("characteristicRead");
        }
    }

    public void characteristicWrite() {
    }

    /**
     * These fields are public and non-final, so changing one changes decoding for every instance.
     */
    public static String NotificationStatus = "";
    public static String NotificationTimerSetting = "";
    public static String NotificationRunningTime = "5254";
    public static String NotificationBatteryLevel = "";
    /**
     * Minimum lengths in bytes, checked before the branches below read indices up to 3; a shorter
     * packet matches no branch and is ignored.
     */
    public static int NotificationStatusSize = 4;
    public static int NotificationTimerSettingSize = 4;
    public static int NotificationRunningTimeSize = 4;
    public static int NotificationBatteryLevelSize = 4;
    /**
     * Upper cap applied to the level byte in setMode.
     */
    public static int LevelMax = 16;

    /**
     * Filters by characteristic UUID, then tests the hex text of the value against each prefix in
     * order. The first match wins, so overlapping prefixes resolve to the earlier branch.
     */
    public void characteristicChanged(BluetoothGattCharacteristic characteristic) {
        if ("".equals(characteristic.getUuid().toString())) {
            byte[] rawValue = characteristic.getValue();
            // The hex text has two upper-case characters per byte, so a four-character prefix such
            // as NotificationRunningTime matches the first two bytes.
            String current = this.bytes2HexString(rawValue);
            // Byte 1 is the part, byte 2 the mode and byte 3 the level; the UI is notified only
            // after all three are stored.
            if (current.startsWith(NotificationStatus) && rawValue.length >= NotificationStatusSize) {
                ZzLog.d(this.mBluetoothDevice.getName() + " : part = " + getPartString(rawValue[1]) + " | mode = " + getModeString(rawValue[2]) + " | level = " + rawValue[3]);
                this.status.part.setDevicePartByte(rawValue[1]);
                this.status.mode.setDeviceModeByte(rawValue[2]);
                // A level byte above 127 would be stored negative, for example 0x96 becomes -106.
                this.status.level = rawValue[3];
                JavaScriptInterface.sendDeviceStatus();
            } else if (current.startsWith(NotificationTimerSetting) && rawValue.length >= NotificationTimerSettingSize) {
                ZzLog.d(this.mBluetoothDevice.getName() + " : status.runTimeSettingMin = " + rawValue[3]);
                this.status.runTimeSettingMin = rawValue[3];
            } else if (current.startsWith(NotificationRunningTime) && rawValue.length >= NotificationRunningTimeSize) {
                ZzLog.d(this.mBluetoothDevice.getName() + " : status.runTime = " + rawValue[2] + ":" + rawValue[3]);
                this.status.runTimeMin = rawValue[2];
                this.status.runTimeSec = rawValue[3];

            } else if (current.startsWith(NotificationBatteryLevel) && rawValue.length >= NotificationBatteryLevelSize) {
                ZzLog.d(this.mBluetoothDevice.getName() + " : status.batteryLevel = " + rawValue[3]);
                this.status.batteryLevel = rawValue[3];
                JavaScriptInterface.sendDeviceStatus();
            }
        }
    }


    /**
     * Schedules seven steps at 0, 500, up to 3000 ms on the calling thread's looper, because new
     * Handler() binds to the current thread, which must have a Looper. The spacing keeps GATT
     * requests apart, since Android's BluetoothGatt refuses a new operation while one is pending.
     */
    public void prepare() {
        if (prepared) {
            return;
        }
        // Initial reads and writes, spaced 500 ms apart
        for (int i = 0; i <= 6; i++) {
            // A final copy of the loop index, so each Runnable switches on its own step.
            final int t = i;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (t) {
                        case 0:
                            // Only this step checks mBluetoothGatt itself; the later steps rely on
                            // the null checks inside write.
                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.readCharacteristic(EclearDevice.this.mFirmwareRevisionStringCharacteristic);
                            }
                            break;
                        case 1:
                            if (EclearDevice.this.pinCode != null) {
                                EclearDevice.this.writePinCode();
                            }
                            break;
                        case 2:
                            EclearDevice.this.readSCMState();
                            break;
                        case 3:
                            EclearDevice.this.readRunTime();
                            break;
                        case 4:
                            EclearDevice.this.readCurrentTime();
                            break;
                        case 5:
                            EclearDevice.this.checkBatteryLevel();
                            break;
                        case 6:
                            EclearDevice.this.readUSBState();
                            break;
                        default:
                            break;
                    }
                }
            }, i * 500);
        }
        // Set before any step has run, so a second call while steps are still pending does
        // nothing.
        prepared = true;
    }

    /**
     * Builds five bytes: 0xCD followed by the first four PIN bytes. Extra PIN bytes are ignored,
     * and fewer than four throw ArrayIndexOutOfBoundsException.
     */
    public void writePinCode() {
        byte[] pinCommand = new byte[5];
        pinCommand[0] = (byte) 0XCD;
        pinCommand[1] = this.pinCode[0];
        pinCommand[2] = this.pinCode[1];
        pinCommand[3] = this.pinCode[2];
        pinCommand[4] = this.pinCode[3];
        if (this.mPinCharacteristic != null) {
            this.mPinCharacteristic.setValue(pinCommand);
            this.mBluetoothGatt.writeCharacteristic(this.mPinCharacteristic);
        }
    }

    /**
     * The value is set even when mBluetoothGatt is null. The boolean from writeCharacteristic is
     * discarded, so a refused write is neither retried nor reported.
     */
    public void write(byte[] command) {
        if (this.mWriteCharacteristic != null) {
            this.mWriteCharacteristic.setValue(command);
        }

        if (this.mBluetoothGatt != null && this.mWriteCharacteristic != null) {
            this.mBluetoothGatt.writeCharacteristic(this.mWriteCharacteristic);
        }
    }

    public void stop() {
        byte[] command = new byte[]{};
        this.write(command);
    }

    /**
     * modeParam is expected to be a code such as getModeByte returns, and the level is capped
     * above but not below. For example, setMode(getModeByte("B"), 20) sends 0x4D 0x53 0x42 0x10.
     */
    public void setMode(int modeParam, int levelParam) {
        ZzLog.d(this.getClass().getSimpleName() + " " + AppUtil.currentMethodName() + " : mode = " + modeParam + " | level = " + levelParam);

        // "MS" command: mode byte, then level capped at LevelMax
        // mode ="A","B","K","P"
        byte[] command = new byte[]{0x4D, 0x53, (byte) modeParam, (byte) Math.min(levelParam, LevelMax)};
        this.write(command);
    }

    public void powerOff() {
        // Setting mode power off
        byte[] command = new byte[]{};
        this.write(command);
    }

    public void readSCMState() {
        // SCM state read

        byte[] command = new byte[]{};
        this.write(command);
    }

    public void readRunTime() {
        // Operation time read
        byte[] command = new byte[]{};
        this.write(command);
    }

    /**
     * The cast keeps only the low 8 bits, so 300 is sent as 44.
     */
    public void writeRunTime(int runTimeSetting) {
        // Set the operation time
        byte[] command = new byte[]{0x57, 0x53, 0x54, (byte) runTimeSetting};
        this.write(command);
    }

    public void readCurrentTime() {
        // Current time read
        byte[] command = new byte[]{};
        this.write(command);
    }

    public void checkBatteryLevel() {
        // Remaining battery charge detection
        byte[] command = new byte[]{};
        this.write(command);
    }

    public void readUSBState() {
        // USB read
        byte[] command = new byte[]{};
        this.write(command);
    }


    /**
     * Example: {0x0A, (byte) 0xFF} gives "0AFF". An empty array gives "", and a null array throws.
     */
    public String bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending into eight hex digits.
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * Matches case-insensitively, maps C to 0x50 and D to 0x4B, and returns 0x41 for anything
     * else; a null mode throws.
     */
    public static int getModeByte(String mode) {
        byte deviceModeByte = 0x41; //"A"
        switch (mode.toUpperCase()) {
            case "A":
                deviceModeByte = 0x41; //"A"
                break;
            case "B":
                deviceModeByte = 0x42; //"B"
                break;
            case "C":
                deviceModeByte = 0x50; //"P"
                break;
            case "D":
                deviceModeByte = 0x4B; //"K"
                break;
        }
        return deviceModeByte;
    }

    /**
     * Upper-cases the input first, and any unmatched part falls back to 0x53; a null part throws.
     */
    public static int getPartByte(String part) {
        byte devicePartByte = 0x53; //"S"
        String upperPart = part.toUpperCase();
        if (upperPart.equals("")) {
            devicePartByte = 0x53; //"S"
        } else if (upperPart.equals("")) {
            devicePartByte = 0x42; //"B"
        } else if (upperPart.equals("")) {
            devicePartByte = 0x57; //"W"
        } else if (upperPart.equals("")) {
            devicePartByte = 0x4C; //"L"
        }
        return devicePartByte;
    }

    /**
     * Used only for log text in characteristicChanged; an unmatched code returns the initial
     * value.
     */
    public static String getModeString(int mode) {
        String deviceMode = "";
        switch (mode) {
            case 65:
                break;
            case 66:
                deviceMode = "";
                break;
            case 75:
                deviceMode = "";
                break;
            case 80:
                deviceMode = "";
                break;
        }
        return deviceMode;
    }

    /**
     * Log-only counterpart for part bytes, reading byte 1 of a status notification.
     */
    public static String getPartString(int part) {
        String devicePart = "";
        switch (part) {
            case 66: //"B"
                devicePart = "";
                break;
            case 87: //"W"
                devicePart = "";
                break;
            case 76: //"L"
                devicePart = "";
                break;
        }
        return devicePart;
    }
}
