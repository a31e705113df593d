/*
 * Drives one Bluetooth LE link to a vehicle controller. It scans for a wanted address, connects,
 * raises the MTU, finds service 60000001, enables notifications on 60000002 and writes to
 * 60000003. Each command is a 16-byte frame built as hex text, padded with zeros and encrypted
 * with skey. Each 16-byte notification is decrypted, routed by its first two bytes and handed to
 * every BleListener as a result map. A token fetched right after discovery is appended to most
 * commands, and firmware upgrades step upgradeState through start, waitEnter, during and end while
 * blocks go out as timed chunks or through PacketSender.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import quadetia.CipherHexUtils;
import app.ble.quadetia.DefaultKeys;
import quadetia.PacketSender;
import quadetia.PairFormatter;
import quadetia.TransferListener;
import quadetia.QuadetiaConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One shared instance, obtained through getInstance; its fields are read and written from GATT
 * callbacks, Timer threads, the chunk send thread and the main looper.
 */
public class BleManager {
    /**
     * Every event loops over this list and skips null entries; addListener appends without a
     * duplicate check, so a listener added twice hears each event twice.
     */
    List<BleListener> listeners = new ArrayList<>();
    /**
     * Cleared by the chunk send thread whenever it returns, whether it finished, was stopped or
     * was interrupted.
     */
    boolean sending;
    /**
     * Devices seen in the current scan, keyed by address with colons removed and in upper case;
     * startScan clears it so each device is reported again, and connect looks the bike info up
     * here.
     */
    private final Map<String, ScanResult> scanResults = new HashMap<>();

    /**
     * Partial version text per version command while a reply spans several notifications;
     * sendCommand drops the entry for the command it sends, so a new request starts from empty.
     */
    private final Map<CommandType, String> versionResults = new HashMap<>();
    /**
     * Eight hex characters taken from bytes 3 to 6 of the 0601 reply; appended to most commands,
     * emptied on disconnect, closeGatt and resetToken, and sendToken keeps retrying while it stays
     * empty.
     */
    String token = "";
    @SuppressLint("StaticFieldLeak")
    private static BleManager instance;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private String deviceAddress;
    private String deviceName;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter; // 蓝牙适配器
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattService gattService;
    /**
     * When true, reaching the connected state stops the running LE scan.
     */
    public boolean autoConnect = true;

    /**
     * Lets a lost link start a fresh scan for targetMac 500 ms later; disconnect() turns it off.
     */
    public boolean autoReconnect = true;

    /**
     * Set by disconnect(true) and cleared by connect; while set, a dropped link never starts a new
     * scan, even during an upgrade.
     */
    public boolean manualDisconnect = false;

    /**
     * Set to "dis" only when a displayOTA command is built; it changes chunk pacing on older
     * Android and lets a token reply resend the OTA command, and upgrades clear it on success,
     * failure or timeout.
     */
    private String pendingTarget = "";
    /**
     * savePath plus filename of the downloaded image, read by startTransmission when the transfer
     * object is built.
     */
    private String firmwarePath = "";
    public ScanResult currentBikeInfo;


    byte[] totalData; // 待发送的 OTA 总数据

    /**
     * Address the scan callback connects to; it is compared with colon-free upper-case addresses,
     * so it must be given without colons to match, and an empty value makes the scan connect to
     * nothing.
     */
    private String targetMac;

    // 连接状态
    private boolean connected = false;
    /**
     * Lets the chunk sender write the full bleMtu per chunk on Android O and later with the
     * default 15 ms gap; otherwise chunks are 20 or 40 bytes.
     */
    boolean bigPacketMode = false;
    /**
     * Counts 43 replies while waiting to enter the upgrade; set back to 0 when the link drops in
     * the end or during states.
     */
    private int crcRequestCount = 0;

    /**
     * Next attempt index used by the token check timer; setConnected(true) sets it back to 0.
     */
    private int tokenRetry = 0;

    /**
     * Key for both encrypting commands and decrypting 16-byte replies; setSkey replaces it.
     */
    private byte[] skey = DefaultKeys.defaultKey;

    /**
     * Chosen from the protocol version in the 0601 reply. When true, OTA blocks go through
     * PacketSender paced by 0A replies, the OTA command carries the MTU instead of 01, and an OTA
     * reply may lower bleMtu.
     */
    private boolean smallPackage = false;
    /**
     * Protocol version bytes from the last 0601 reply whose byte 2 is 0x0A; stays {0, 0} until one
     * arrives.
     */
    byte[] ptcVersion = {0, 0};
    PacketSender quadetiaSender = null;
    Thread sendThread = null;
    /**
     * Volatile because the GATT callback thread clears it to stop the send thread, which reads it
     * before and after every sleep.
     */
    volatile boolean sendRunning = false;
    /**
     * Fires the next OTA command send after retryDelay; sendOtaCommand cancels and recreates it,
     * and the three-count abort in waitEnter cancels it.
     */
    Timer timeoutTimer = new Timer();
    /**
     * Wait before the next OTA command send: 1000 ms at first, set to 5000 ms once a retry has
     * fired.
     */
    private int retryDelay = 1000;
    /**
     * Number of times the OTA send timer has fired in this upgrade; sends stop once it reaches 3,
     * and startFirmwareUpgrade sets it back to 0.
     */
    int retryCount = 0;
    /**
     * Usable bytes per write, set to the granted MTU minus 3 in onMtuChanged and possibly lowered
     * by a small-package OTA reply; 24 until negotiation finishes.
     */
    private int bleMtu = 24;
    /**
     * Overall deadline for entering an upgrade; it is set to null whenever cancelled, so every use
     * checks for null first.
     */
    Timer upgradeTimer = new Timer();
    /**
     * Consecutive 43 replies during the transfer; any other reply and any connection change set it
     * to 0, and a count of 10 aborts the upgrade.
     */
    int errorCount = 0;
    /**
     * OTA command of the running upgrade, passed to the listeners' progress, success and error
     * callbacks.
     */
    private CommandType currentCommand = CommandType.other;
    /**
     * Upgrade phase: start once the download begins, waitEnter once the device accepts the OTA
     * command, during while blocks are sent, end after success, failure or timeout, unknown when
     * idle. Outside unknown and end, sendCommand lets only token and OTA commands through.
     */
    private UpgradeState upgradeState = UpgradeState.unknown;
    /**
     * Created afresh by startTransmission once the device accepts the OTA command, then driven by
     * transfer replies and by the callbacks in transferCallback.
     */
    private QuadetiaConstants transferManager;

    /**
     * Receives the transfer's log, progress, packet and end events; built once in the constructor
     * and handed to every new transfer object and PacketSender.
     */
    private TransferListener transferCallback;

    // 蓝牙gatt回调函数
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        @SuppressLint("LongLogTag")
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            log("BluetoothLeService onDescriptorWrite", "onDescriptorWrite: status=" + status + "   uuid=" + descriptor.getUuid().toString());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);
            // Any connection change clears the transfer error count, so counting after a reconnect
            // starts from zero.
            errorCount = 0;
            log("onConnectionStateChange", " status: " + status + " newState: " + newState + " UpgradeState: " + upgradeState.name());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (autoConnect) {
                    stopScan();
                }

                // setConnected(true) resets the token retry index before the token request that
                // follows service discovery.
                setConnected(true);
                // Address and name come from the bluetoothGatt field that connect() stored, not
                // from the gatt argument.
                deviceAddress = bluetoothGatt.getDevice().getAddress();
                deviceName = bluetoothGatt.getDevice().getName();
                // 连上设备后,尝试提高 mtu
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Service discovery waits for onMtuChanged, which calls discoverServices
                    // whether or not the MTU request succeeded.
                    boolean result = bluetoothGatt.requestMtu(512);
                    log("设置MTU：", "512 is " + result);
                } else {
                    bluetoothGatt.discoverServices();
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Losing the link also clears the token through setConnected(false) and drops the
                // service and both characteristics, so writes stop until discovery runs again.
                setConnected(false);
                gattService = null;
                // No scan follows a manual disconnect, nor a lost link with auto reconnect off, unless an upgrade runs.
                if (!manualDisconnect && (autoReconnect || upgradeState != UpgradeState.unknown)) {
                    // The new scan runs after 500 ms on a one-off Timer thread and reuses
                    // targetMac, so a device with that address is reconnected by the scan
                    // callback.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            log("onConnectionStateChange", "startScan: " + targetMac);
                            startScan(targetMac);
                        }
                    }, 500);
                }

                notifyCharacteristic = null;
                writeCharacteristic = null;
                // In waitEnter nothing is reset, so after the scan reconnects, the token reply can
                // resend the display OTA command.
                if (upgradeState == UpgradeState.waitEnter) {
                    log("onConnectionStateChange", "waitEnter");

                } else if (upgradeState == UpgradeState.end) {
                    log("onConnectionStateChange", "end");
                    crcRequestCount = 0;
                    upgradeState = UpgradeState.unknown;

                } else if (upgradeState == UpgradeState.unknown && autoReconnect && !manualDisconnect) {
                    log("onConnectionStateChange", "unknown");
                } else if (upgradeState == UpgradeState.during) {
                    // A drop mid-transfer stops the transfer object, cancels the deadline and
                    // reports error 2003 to every listener.
                    log("onConnectionStateChange", "during");
                    crcRequestCount = 0;
                    upgradeState = UpgradeState.unknown;
                    if (transferManager != null) {
                        transferManager.stop();
                    }

                    if (upgradeTimer != null) {
                        upgradeTimer.cancel();
                        upgradeTimer = null;
                    }

                    for (BleListener listener : listeners) {
                        if (listener != null) {
                            listener.onError(currentCommand, 2003, "BLE disconnects during upgrade");
                        }
                    }

                }
            }
            // Listeners hear about every state change only after the internal handling above,
            // including the rescan scheduling.
            for (BleListener listener : listeners) {
                if (listener != null) listener.onConnectionStateChanged(gatt, status, newState);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Subtracts the 3-byte ATT header, so a granted MTU of 247 gives 244 bytes per write;
            // the value is stored even when status reports failure.
            bleMtu = mtu - 3;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("MTU修改成功：", "MTU = " + bleMtu);
            } else {
                log("MTU修改失败：", "MTU = " + bleMtu);
            }
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            super.onServicesDiscovered(gatt, status);
            log("onServicesDiscovered", String.valueOf(status));

            if (status == BluetoothGatt.GATT_SUCCESS) { //BLE服务发现成功, 发现服务
                // The service and write characteristic are looked up by fixed UUIDs, then
                // enableNotification finds 60000002 by notify or indicate; the token request goes
                // out last because the other commands carry its value.
                gattService = gatt.getService(UUID.fromString("60000001-0000-1000-8000-00805F9B34FB"));
                writeCharacteristic = gattService.getCharacteristic(UUID.fromString("60000003-0000-1000-8000-00805F9B34FB"));
                enableNotification(gattService, gatt);


                for (BleListener listener : listeners) {
                    if (listener != null) listener.onServicesDiscovered(gatt, status);
                }
                // 向硬件发送令牌获取请求
                log("onServicesDiscovered", "sendTokenCommand");
                // Starts the three-try token loop at attempt 0.
                sendToken(0);


            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            // Only notifications from 60000002 are decoded and passed to listeners; one from
            // 60000003 just replaces the stored write characteristic.
            super.onCharacteristicChanged(gatt, characteristic); //数据通知  查看此特征的数据，检查特征值是否发生变化
            //接收到硬件返回的数据


            if (characteristic.getUuid().toString().equalsIgnoreCase("60000002-0000-1000-8000-00805F9B34FB")) {
                for (BleListener listener : listeners) {
                    if (listener != null) listener.onCharacteristicChanged(gatt, characteristic);
                }
                // Kept so other code can reach the characteristic that last delivered data.
                notifyCharacteristic = characteristic;
                // 处理接收到的数据
                handleReadResponse(gatt, characteristic);


            } else if (characteristic.getUuid().toString().equalsIgnoreCase("60000003-0000-1000-8000-00805F9B34FB")) {
                writeCharacteristic = characteristic;
            }

        }

        //Characteristic的值被读取
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) { //读取指定的特征值
            super.onCharacteristicRead(gatt, characteristic, status);

            for (BleListener listener : listeners) {
                if (listener != null) listener.onCharacteristicRead(gatt, characteristic, status);
            }

        }

        //Characteristic 写入完成
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            log("onCharacteristicWrite", "status=" + status);
            for (BleListener listener : listeners) {
                if (listener != null)
                    listener.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            for (BleListener listener : listeners) {
                if (listener != null) listener.onRssiRead(gatt, rssi, status);
            }
        }

        /**
         * 处理来自硬件的响应数据
         */
        private void handleReadResponse(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Routing is by length and upgrade state: a 16-byte value is always treated as an
            // encrypted command reply, while any other length is handled as a raw transfer reply
            // only in waitEnter or during and is ignored otherwise.
            byte[] data = characteristic.getValue();


            Map<String, Object> result = new HashMap<>();
            log("handlerReadCharacteristicResponse", "收到原文长度：" + characteristic.getValue().length + " 收到原文内容：" + CipherHexUtils.bytesToHex(characteristic.getValue()));

            if (data.length == 16) {
                handleCommandResponse(data);
            }
            //ota回复
            else if (upgradeState == UpgradeState.waitEnter) {
                log("handlerReadCharacteristicResponse ", "OTAC_COUNT: " + crcRequestCount);
                // The count is checked before this reply is counted, so the third 43 raises it to
                // 3 and the next reply of any content aborts the transfer object, cancels both
                // timers and moves to during.
                if (crcRequestCount >= 3) {
                    transferManager.abort();
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }

                    if (upgradeTimer != null) {
                        upgradeTimer.cancel();
                        upgradeTimer = null;
                    }

                    upgradeState = UpgradeState.during;
                    return;
                }
                String hexString = CipherHexUtils.bytesToHex(data);
                log("handlerReadCharacteristicResponse", "等待升级返回 hexString：" + hexString);
                // Each 43 while waiting is reported through onUpgradePrepare with the running
                // count under value; one map is filled and shared by all listeners.
                if (hexString.equals("43")) {
                    crcRequestCount += 1;
                    for (BleListener listener : listeners) {
                        if (listener != null) {
                            result.put("value", crcRequestCount);
                            listener.onUpgradePrepare(currentCommand, result);
                        }
                    }

                }


            } else if (upgradeState == UpgradeState.during) {
                log("handlerReadCharacteristicResponse", "upgradeState: during");
                String hexString = CipherHexUtils.bytesToHex(data);
                // Replies 18, 15 and 43 stop the chunk thread by clearing sendRunning and
                // interrupting it, and reset PacketSender; only 43 counts toward the error limit,
                // and any other reply sets the count back to 0.
                if (hexString.equals("18") || hexString.equals("15") || hexString.equals("43")) {
                    if (sendThread != null) {
                        sendRunning = false;
                        try {
                            sendThread.interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (quadetiaSender != null) quadetiaSender.reset();


                    if (hexString.equals("43")) errorCount += 1;
                } else {
                    errorCount = 0;
                }

                // Ten 43 replies in a row with nothing else between them end the upgrade with
                // error 2004, stop the transfer object, and disconnect and rescan through
                // reconnect().
                if (errorCount >= 10) {
                    upgradeState = UpgradeState.unknown;
                    if (upgradeTimer != null) {
                        upgradeTimer.cancel();
                        upgradeTimer = null;
                    }
                    for (BleListener listener : listeners) {
                        if (listener != null)
                            listener.onError(currentCommand, 2004, "unable to enter upgrade state");
                    }

                    if (transferManager != null) {
                        transferManager.stop();
                    }

                    reconnect();
                } else if (smallPackage && hexString.equalsIgnoreCase("0A") && quadetiaSender.isSending()) {
                    quadetiaSender.nextPacket();
                } else {
                    // Every other reply, including the 18, 15 and 43 replies handled above, is fed
                    // to the transfer object, which decides what to send next.
                    transferManager.sendData(data);
                }
            }
        }

        /**
         * 处理命令响应
         */
        private void handleCommandResponse(byte[] value) {
            try {
                // Decrypts with the current skey. Any exception, such as a reply shorter than the
                // offsets read below, is printed and the reply dropped without telling listeners.
                byte[] decData = CipherHexUtils.decrypt(value, skey);
                if (decData != null) {
                    log("handlerCommandResult", "长度：：：：" + decData.length + " " + "接收数据:" + CipherHexUtils.bytesToSpacedHex(decData));
                }

                // The first two decrypted bytes, as four upper-case hex characters, pick the reply
                // type; byte 3 holds the single result value that most replies carry.
                String command = CipherHexUtils.bytesToHex(decData).substring(0, 4).toUpperCase();
                Map<String, Object> result = new HashMap<>();

                switch (command) {
                    // unit
                    case "0102":
                        // Single-byte fields such as unit and ret are stored as the raw signed
                        // byte, so 0xFF arrives as -1; multi-byte fields go through hexToInt.
                        result.put("unit", decData[3]);
                        dispatch(CommandType.inquiryUnit, result);
                        break;
                    case "0103":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.modifyUnit, result);
                        break;
                    // version
                    case "0104":
                        // A version reply may come in several notifications; handleVersionResponse
                        // joins the parts and reports only when the text is complete.
                        handleVersionResponse(decData, CommandType.displayFirmware);
                        break;
                    case "0105":
                        handleVersionResponse(decData, CommandType.displayHardware);
                        break;
                    case "0106":
                        handleVersionResponse(decData, CommandType.ecuFirmware);
                        break;
                    case "0107":
                        handleVersionResponse(decData, CommandType.ecuHardware);
                        break;
                    case "0108":
                        handleVersionResponse(decData, CommandType.bmsFirmware);
                        break;
                    case "0109":
                        handleVersionResponse(decData, CommandType.bmsHardware);
                        break;
                    case "010A":
                        handleVersionResponse(decData, CommandType.ccuFirmware);
                        break;
                    case "010B":
                        handleVersionResponse(decData, CommandType.ccuHardware);
                        break;
                    case "010C":
                        handleVersionResponse(decData, CommandType.elkFirmware);
                        break;
                    case "010D":
                        handleVersionResponse(decData, CommandType.elkHardware);
                        break;
                    case "010E":
                        handleVersionResponse(decData, CommandType.rgbFirmware);
                        break;
                    case "010F":
                        handleVersionResponse(decData, CommandType.rgbHardware);
                        break;
                    case "0110":
                        handleVersionResponse(decData, CommandType.bleFirmware);
                        break;
                    case "0111":
                        handleVersionResponse(decData, CommandType.bleHardware);
                        break;
                    case "0237":
                        result.put("lvl", decData[3]);
                        dispatch(CommandType.getScreenIntensity, result);
                        break;
                    case "0238":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.setScreenIntensity, result);
                        break;

                    case "0241":
                        // The power value is the two bytes from offset 3 turned into an integer by
                        // hexToInt and boxed as a double.
                        result.put("power", (double) CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 2))));
                        dispatch(CommandType.getMotorPower, result);
                        break;
                    case "0242":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.uploadMotorPower, result);
                        break;
                    case "023B":
                        // rpm is the single byte at offset 3 turned into an integer by hexToInt
                        // and stored as a double.
                        result.put("rpm", (double) CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 1))));
                        dispatch(CommandType.getRpm, result);
                        break;
                    case "023C":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.uploadRpm, result);
                        break;

                    case "0246":
                        result.put("time", decData[3]);
                        dispatch(CommandType.getShutdownTime, result);
                        break;
                    case "0247":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.setShutdownTime, result);
                        break;

                    case "0301":
                        // Every OTA reply goes through handleOtaResponse, which can also move the
                        // upgrade from start to waitEnter.
                        handleOtaResponse(decData, CommandType.bleOTA);
                        break;
                    case "0302":
                        handleOtaResponse(decData, CommandType.motorDiverOTA);
                        break;
                    case "0304":
                        handleOtaResponse(decData, CommandType.displayOTA);
                        break;
                    case "0305":
                        handleOtaResponse(decData, CommandType.bmsOTA);
                        break;
                    case "0306":
                        handleOtaResponse(decData, CommandType.ccuOTA);
                        break;
                    case "0307":
                        handleOtaResponse(decData, CommandType.elkOTA);
                        break;
                    case "0308":
                        handleOtaResponse(decData, CommandType.rgbOTA);
                        break;


                    case "0501":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.motorUnlock, result);
                        break;
                    case "0502":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.hubUnlock, result);
                        break;
                    case "050C":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.motorLock, result);
                        break;
                    case "050D":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.hubLock, result);
                        break;
                    case "050E":
                        result.put("sta", decData[3]);
                        dispatch(CommandType.motorLockState, result);
                        break;
                    case "050F":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.hubLockState, result);
                        break;
                    case "0516":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.bikeSearch, result);
                        break;

                    case "0545":
                        result.put("sta", decData[3]);
                        dispatch(CommandType.lightState, result);
                        break;
                    case "0546":
                        // Real-time frame: speed and remil are 2-byte values in tenths, so a raw
                        // 253 becomes 25.3; current and voltage are 2-byte integers, bytes 11 to
                        // 13 are stored raw, and the error bytes at 14 and 15 become hex text.
                        double speed = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 2))) / 10.0;
                        int current = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 5, 2)));
                        int voltage  = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 7, 2)));
                        double remil = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 9, 2))) / 10.0;

                        result.put("speed", speed);
                        result.put("curr", current);
                        result.put("vol", voltage);
                        result.put("remil", remil);
                        result.put("reblv", decData[11]);
                        result.put("chra", decData[12]);
                        result.put("lsta", decData[13]);

                        String err1 = CipherHexUtils.intToHexByte(decData[14]);
                        String err2 = CipherHexUtils.intToHexByte(decData[15]);

                        result.put("err1", err1);
                        result.put("err2", err2);
                         dispatch(CommandType.realTimeData, result);
                        break;
                    case "0547":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.lightControl, result);
                        break;
                    case "0548":
                        // 0x08 matches the 8 bytes read (2 + 2 + 4) and 0x0C the 12 bytes with max
                        // and avg added; any other value dispatches an empty map.
                        byte request = decData[2];
                        // 类型 0x08：时间2字节，骑行里程2字节，骑行总里程4字节
                        // 类型 0x0C：在此之外再加最高时速2字节，平均速度2字节
                        if (request == 0x08) {
                            int rtime = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 2)));
                            double rmil = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 5, 2))) / 10.0;
                            double tmil = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 7, 4))) / 10.0;

                            result.put("rtime", rtime);
                            result.put("rmil", rmil);
                            result.put("tmil", tmil);

                        } else if (request == 0x0C) {
                            int rtime = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 2)));
                            double rmil = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 5, 2))) / 10.0;
                            double tmil = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 7, 4))) / 10.0;
                            double max = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 11, 2))) / 10.0;
                            double avg = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 13, 2))) / 10.0;
                            result.put("rtime", rtime);
                            result.put("rmil", rmil);
                            result.put("tmil", tmil);
                            result.put("max", max);
                            result.put("avg", avg);

                        }
                        dispatch(CommandType.queryRidingData, result);
                        break;
                    case "0549":
                        // mo and sm are the bytes at offsets 3 and 4; the write reply below uses
                        // the same layout.
                        int mo = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 1)));
                        int sm = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 4, 1)));
                        result.put("mo", mo);
                        result.put("sm", sm);
                        dispatch(CommandType.readSpeedLimit, result);
                        break;
                    case "054A":
                        int mo2 = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 1)));
                        int sm2 = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 4, 1)));
                        result.put("mo", mo2);
                        result.put("sm", sm2);
                        dispatch(CommandType.writeSpeedLimit, result);
                        break;
                    case "0601":
                        // Characters 6 to 14 of the hex text are bytes 3 to 6, the same four bytes
                        // placed under token, so the stored string is eight hex characters ready
                        // to append to later commands.
                        token = CipherHexUtils.bytesToHex(decData).substring(6, 14);
                        result.put("token", PluginUtils.slice(decData, 3, 4));
                        result.put("vmod", decData[7]);
                        result.put("fwver", PluginUtils.slice(decData, 8, 3));


                        // Only a reply whose byte 2 is 0x0A carries the protocol version, and a
                        // first version byte above 2 selects small-package mode; other replies
                        // leave smallPackage as it was. Bytes are signed, so a first byte of 0x80
                        // or more compares as negative and selects normal mode.
                        if (decData[2] == (byte) 0x0A) {
                           byte[] ptcver = PluginUtils.slice(decData, 11, 2);
                           result.put("ptcver", ptcver);
                           ptcVersion = ptcver;
                           if (ptcver[0] > 2) {
                               smallPackage = true;
                           } else {
                               smallPackage = false;
                           }
                        }
                        // After a reconnect in waitEnter, a token reply resends the OTA command
                        // for display upgrades outside small-package mode; sendOtaCommand also
                        // restarts both upgrade timers.
                        if (!smallPackage && upgradeState == UpgradeState.waitEnter) {
                            if (pendingTarget.equals("dis")) {
                                sendOtaCommand(currentCommand);
                            }
                        }
                        dispatch(CommandType.getToken, result);
                        break;
                    case "0801":
                        int gear = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 1)));
                        int gmax = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 4, 1)));
                        result.put("gear", gear);
                        result.put("gmax", gmax);
                        dispatch(CommandType.getGear, result);
                        break;
                    case "0802":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.setGear, result);
                        break;
                    case "0804":
                        double dm = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 2))) / 10.0;
                        result.put("dm", dm);
                        dispatch(CommandType.getWheelDiameter, result);
                        break;
                    case "0805":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.setWheelDiameter, result);
                        break;
                    case "0806":
                        int tc = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 2)));
                        result.put("tc", tc);
                        dispatch(CommandType.gettireCircumference, result);
                        break;
                    case "0807":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.settireCircumference, result);
                        break;

                    case "0A01":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.setupNavigation, result);
                        break;
                    case "0A05":
                        result.put("ret", decData[3]);
                        dispatch(CommandType.goNavigation, result);
                        break;

                    case "0B01":
                        // Byte 2 picks between a full data reply and a short reply that carries
                        // only a result byte; both go out under the same command type with
                        // different map keys.
                        if (decData[2] == 6) {
                            int tcap = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 2)));
                            int rcap = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 5, 2)));
                            int rcp = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 7, 1)));
                            int acp = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 8, 1)));

                            result.put("tcap", tcap);
                            result.put("rcap", rcap);
                            result.put("rcp", rcp);
                            result.put("acp", acp);

                            dispatch(CommandType.bmsBasic, result);
                        } else {
                            result.put("ret", decData[3]);
                            dispatch(CommandType.bmsBasic, result);
                        }
                        break;

                    case "0B02":
                        if (decData[2] == 0x07) {
                            int charge = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 1)));
                            // curr is in tenths, and vol spans the three bytes at offsets 6 to 8.
                            double curr = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 4, 2))) / 10.0;
                            int vol = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 6, 3)));
                            int temp = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 9, 1)));

                            result.put("charge", charge);
                            result.put("curr", curr);
                            result.put("vol", vol);
                            result.put("temp", temp);

                            dispatch(CommandType.bmsStatus, result);
                        } else {
                            result.put("ret", decData[3]);
                            dispatch(CommandType.bmsStatus, result);
                        }
                        break;
                    case "0B03":
                        if (decData[2] == 0x07) {
                            int csnum = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 1)));
                            int cpnum = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 4, 1)));
                            int dcap = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 5, 2)));
                            // maxcc is a one-byte value in tenths, so a raw 15 becomes 1.5.
                            double maxcc = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 7, 1))) / 10.0;
                            int maxdc = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 8, 1)));
                            int dcnum = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 9, 1)));

                            result.put("csnum", csnum);
                            result.put("cpnum", cpnum);
                            result.put("dcap", dcap);
                            result.put("maxcc", maxcc);
                            result.put("maxdc", maxdc);
                            result.put("dcnum", dcnum);

                            dispatch(CommandType.bmsPara, result);
                        } else {
                            result.put("ret", decData[3]);
                            dispatch(CommandType.bmsPara, result);
                        }
                        break;
                    case "0B04":
                        if (decData[2] == 0x07) {
                            int cycnum = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 3, 2)));
                            int maxuct = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 5, 2)));
                            int nctl = CipherHexUtils.hexToInt(CipherHexUtils.bytesToHex(PluginUtils.slice(decData, 7, 2)));

                            result.put("cycnum", cycnum);
                            result.put("maxuct", maxuct);
                            result.put("nctl", nctl);

                            dispatch(CommandType.bmsMaintain, result);
                        } else {
                            result.put("ret", decData[3]);
                            dispatch(CommandType.bmsMaintain, result);
                        }
                        break;
                    // Reply types not listed are ignored without telling listeners.
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 处理多版本响应数据
         */
        private void handleVersionResponse(byte[] decData, CommandType cmd) {
            // parseVersion receives the stored partial text for this command, which is null for
            // the first part, and returns the map and a completion flag; incomplete text is stored
            // again, and complete text clears the entry and is dispatched.
            List<Object> result = PluginUtils.parseVersion(decData, versionResults.get(cmd));
            Map<String, Object> data = (Map<String, Object>) result.get(0);
            boolean isComplete = (boolean) result.get(1);

            log("handlerVersionCommandResult", "cmd:" + cmd.name() + " result: " + result);

            if (isComplete) {
                versionResults.remove(cmd);
                dispatch(cmd, data);
            } else {
                versionResults.put(cmd, (String) data.get("version"));
            }
        }

        private void handleOtaResponse(byte[] decData, CommandType cmd) {
            log("handlerOtaCommandResult", "cmd:" + cmd.name());

            Map<String, Object> result = new HashMap<>();
            // unit is byte 3; 0 is the only value that moves start to waitEnter below.
            int unit = decData[3];

            if (smallPackage) {
                // The device's proposed packet size at byte 4 is read unsigned and capped at the
                // current bleMtu: with bleMtu 244, a proposal of 200 becomes the new bleMtu, while
                // 250 leaves 244.
                int mtu = decData[4] & 0xFF;
                if (mtu > getBleMtu()) {
                    bleMtu = getBleMtu();
                } else {
                    bleMtu = mtu;
                }
                result.put("mtu", bleMtu);
                log("handlerOtaCommandResult", "handleSmallPackage: " + smallPackage + " bleMtu:" + bleMtu);
            }

            // Only an accepting reply while in start advances to waitEnter; startTransmission then
            // runs on the main looper and builds the transfer object for firmwarePath.
            if (unit == 0 && upgradeState == UpgradeState.start) {
                upgradeState = UpgradeState.waitEnter;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startTransmission(false);
                    }
                });

            }
            // ret here is a one-byte array, not a number, unlike the ret values of other replies.
            result.put("ret", PluginUtils.slice(decData, 3, 1));

            dispatch(cmd, result);
        }

        // Hands one shared map to every listener in list order.
        private void dispatch(CommandType cmd, Map<String, Object> result) {
            for (BleListener listener : listeners) {
                if (listener != null) {
                    listener.onResult(cmd, result);
                }
            }
        }
    };
    /**
     * Returns the characteristic with this UUID that supports notify, else one that supports
     * indicate, else null; a characteristic with neither property is never returned.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic characteristic = null;
        List<BluetoothGattCharacteristic> list = service.getCharacteristics();
        for (BluetoothGattCharacteristic c : list) {
            if (((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    && uuid.equals(c.getUuid())) {
                characteristic = c;
                break;
            }
        }

        if (characteristic != null) return characteristic;
        for (BluetoothGattCharacteristic c : list) {
            if (((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                    && uuid.equals(c.getUuid())) {
                characteristic = c;
                break;
            }
        }
        return characteristic;

    }

    /**
     * Turns on local delivery for 60000002 and writes the enable value to each of its descriptors,
     * with notify chosen over indicate when both are set; if the characteristic is missing or
     * setCharacteristicNotification returns false, no descriptor is written.
     */
    private void enableNotification(BluetoothGattService gattService, BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(gattService, UUID.fromString("60000002-0000-1000-8000-00805F9B34FB"));
        if (characteristic != null) {
            // 1. 开启通知
            boolean enableNotification = gatt.setCharacteristicNotification(characteristic, true);
            if (enableNotification) {
                // 2. 配置 CCC Descriptor
                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    if (descriptor != null) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }

                        // 3. 写 CCC Descriptor
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }
    }

    /**
     * BLE扫描回调
     */
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // A colon-separated address becomes one upper-case hex string, the same form used as
            // the scanResults key and in connect.
            String code = device.getAddress().replace(":", "").toUpperCase();
            String name = device.getName();

            ScanResult scanResult = new ScanResult();
            scanResult.setName(name);
            scanResult.setAddress(device.getAddress());
            scanResult.setRssi(rssi);
            scanResult.setDevice(device);

            // Repeat sightings within one scan are dropped, so the stored RSSI is from the first
            // sighting and listeners hear of each device once per scan.
            boolean known = scanResults.containsKey(code);
            // 条件判断
            boolean isItemEmpty = code.isEmpty();

            if (!known && !isItemEmpty) {
                scanResults.put(code, scanResult);

                // Connects only when targetMac is non-empty, matches this device and no link is
                // up; connect() stops the scan first.
                if (!targetMac.isEmpty() && code.equals(targetMac.toUpperCase())) {
                    log("onLeScan", "put in scanResult");
                    if (!connected) {
                        connect(device);
                    }
                }
                for (BleListener listener : listeners) {
                    if (listener != null) {
                        listener.onDeviceFound(scanResult);
                    }
                }
            }
        }
    };
    /**
     * Builds the transfer callback and then looks up the adapter; appContext must already be set,
     * which getInstance does before calling here.
     */
    private BleManager() {
        transferCallback = new TransferListener() {
            @Override
            public void onMessage(String text) {
                log("QuadeTia onLogger", text);
            }

            @Override
            public void onProgress(int current, int total) {
                // Progress is a fraction: 512 of 2048 gives 0.25. The cast makes this a
                // floating-point division, so a total of 0 gives NaN or infinity rather than an
                // exception.
                double progress = (double) current / total;
                log("进度：：：：", progress + "");
                for (BleListener listener : listeners) {
                    if (listener != null) listener.onProgress(currentCommand, progress);
                }
            }

            @Override
            public void onReady() {
                // Success moves the state to end, so ordinary commands pass and a later drop
                // resets it to unknown; the deadline timer is not cancelled here, but its task
                // acts only in start or waitEnter.
                if (quadetiaSender != null) quadetiaSender.reset();

                upgradeState = UpgradeState.end;
                transferManager.stop();
                log("onSuccess", "update successed");
                pendingTarget = "";
                for (BleListener listener : listeners) {
                    if (listener != null) listener.onUpgradeSuccess(currentCommand);
                }
            }

            @Override
            public void onError(String text) {
                // Failure also ends the upgrade: PacketSender is reset, the deadline cancelled and
                // every listener gets error 2002 whatever text the transfer gave.
                upgradeState = UpgradeState.end;
                if (quadetiaSender != null) quadetiaSender.reset();


                if (upgradeTimer != null) {
                    upgradeTimer.cancel();
                    upgradeTimer = null;
                }
                transferManager.stop();
                log("onFailed", "failed:" + text);
                pendingTarget = "";
                for (BleListener listener : listeners) {
                    if (listener != null) {
                        listener.onError(currentCommand, 2002, "upgrade command callback failed");
                    }
                }
            }

            @Override
            public void onComplete() {
                // Completion is passed back to the transfer object as finish; success is reported
                // to listeners only through onReady.
                log("升级：：：：", "完成");
                transferManager.finish();
            }

            @Override
            public void onPacket(byte[] data) {
                // Each block from the transfer moves the state to during and is sent either
                // through PacketSender at bleMtu size or by a new thread that writes it in chunks.
                upgradeState = UpgradeState.during;
                totalData = data;
                log("写入总数据：", CipherHexUtils.bytesToSpacedHex(data));

                if (smallPackage) {
                    quadetiaSender.start(data, bleMtu);

                } else {

                    sendRunning = true;
                    sendThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Big-packet mode on Android O or later writes bleMtu bytes every 15
                            // ms. Otherwise chunks are 20 bytes every 15 ms, every 30 ms for a
                            // display target below O, or 40 bytes on Android P or older outside
                            // that display case when bleMtu is at least 40. Example: Android P, no
                            // big packets, bleMtu 244 gives 40-byte chunks every 15 ms.
                            int chunkSize = getBleMtu();
                            if (!bigPacketMode || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                chunkSize = 20;
                            int sendDuration = 15;
                            if (bigPacketMode) {
                                // 大包模式使用默认发送间隔
                            } else if (pendingTarget.equals("dis") && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                sendDuration = 30;
                            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && getBleMtu() >= 40) {
                                chunkSize = 40;
                            }

                            byte[][] dataSplit = PacketSender.split(data, chunkSize);
                            log("写入数据长度：", dataSplit.length + " sendDuration: " + sendDuration);
                            int dataIndex = 0;
                            // The index moves only when the GATT write is accepted, so a refused
                            // write is repeated after the next sleep; sendRunning is checked
                            // before and after the sleep, so a stop takes effect within one gap.
                            while (dataIndex < dataSplit.length) {
                                if (!sendRunning) {
                                    sending = false;
                                    return;
                                }
                                log("写入分包数据：", CipherHexUtils.bytesToSpacedHex(dataSplit[dataIndex]));
                                try {
                                    Thread.sleep(sendDuration);
                                    if (!sendRunning) {
                                        sending = false;
                                        return;
                                    }
                                    // A missing write characteristic, as after a disconnect, stops
                                    // the transfer object and ends the thread.
                                    if (writeCharacteristic != null) {
                                        writeCharacteristic.setValue(dataSplit[dataIndex]);
                                        if (writeCharacteristic(writeCharacteristic)) {
                                            dataIndex ++;
                                        }

                                    } else {
                                        transferManager.stop();
                                        return;
                                    }
                                } catch (InterruptedException e) {
                                    // An error reply stops the thread with an interrupt; the data was not all sent.
                                    e.printStackTrace();
                                    sending = false;
                                    return;
                                }

                            }


                            sending = false;
                            log("DfuActivity", "分包数据发送完成");
                            // Reached only after every chunk was accepted; a stopped or
                            // interrupted thread returns earlier without calling finish.
                            transferManager.finish();


                        }
                    });
                    sendThread.start();
                }
            }
        };
        if (!initialize()) {
            log("BluetoothLeService init", "蓝牙适配器adapter初始化失败!!!");
        }
    }



    /**
     * The context is stored only while no instance exists, so later calls ignore their argument;
     * the constructor reads it through initialize.
     */
    public static BleManager getInstance(Context context) {
        if (instance == null) {
            appContext = context;
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    // 初始化蓝牙服务
    private boolean initialize() {
        // Returns false when the system Bluetooth service or its adapter is missing; the
        // constructor only logs that case.
        log("BluetoothLeService", "initialize!!!");
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (bluetoothManager == null) {
            return false;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        return bluetoothAdapter != null;
    }

    public void addListener(BleListener listener) {
        listeners.add(listener);
    }

    /**
     * Log lines go only to listeners, as func and msg joined by PairFormatter; with no listener
     * registered, as during construction, they are dropped.
     */
    private void log(String func, String msg) {
        for (BleListener listener : listeners) {
            if (listener != null) listener.onLog(PairFormatter.join(func, msg));
        }
    }

    /**
     * Returns whether the adapter was on before the call: when it was off, enable() is requested
     * and false is still returned.
     */
    public boolean enableBluetooth() {
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (!isEnabled) {
            bluetoothAdapter.enable();
        }
        return isEnabled;
    }

    void resetToken() {
        token = "";
    }

    /**
     * Stops the scan, clears manualDisconnect and closes any previous GATT, which also clears the
     * token, before opening a new one with autoConnect false. currentBikeInfo is null when the
     * device was not seen in the current scan.
     */
    @SuppressLint("LongLogTag")
    public void connect(BluetoothDevice device) {
        bluetoothAdapter.stopLeScan(scanCallback);
        manualDisconnect = false;
        currentBikeInfo = scanResults.get(device.getAddress().replace(":", "").toUpperCase());
        log("connect", "currentBikeInfoModel is null " + device.getAddress());
        for (BleListener listener : listeners) {
            if (listener != null) listener.onConnecting(currentBikeInfo);
        }

        closeGatt();

        bluetoothGatt = device.connectGatt(appContext, false, gattCallback);


    }

    /**
     * Clears the token and closes the GATT; the field keeps the closed object until connect
     * replaces it.
     */
    public void closeGatt() {
        resetToken();
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }

    }

    /**
     * Arms two timers: a 15 s deadline that reports 2006 and ends the upgrade if the device has
     * not entered it, and a retry timer that sends the OTA command after retryDelay and calls this
     * method again, which restarts the deadline. Trace from a delay of 1000: sends at 1 s, 6 s and
     * 11 s, the firing at 16 s sends nothing, and the deadline set at 11 s fires at 26 s.
     */
    private void sendOtaCommand(CommandType cmd) {
        log("sendOTAUpgradeCmd", "cmd: " + cmd.name());
        if (upgradeTimer != null) {
            upgradeTimer.cancel();
            upgradeTimer = null;
        }
        upgradeTimer = new Timer();
        upgradeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (upgradeState == UpgradeState.start || upgradeState == UpgradeState.waitEnter) {

                    for (BleListener listener : listeners) {
                        if (listener != null)
                            listener.onError(currentCommand, 2006, "Upgrade command timed out!");
                    }
                    if (upgradeTimer != null) {
                        upgradeTimer.cancel();
                        upgradeTimer = null;
                    }
                    if (quadetiaSender != null) quadetiaSender.reset();
                    upgradeState = UpgradeState.end;
                    if (transferManager != null) {
                        transferManager.stop();
                    }
                    pendingTarget = "";

                }
            }
        }, 15_000);

        try {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (upgradeState == UpgradeState.start || upgradeState == UpgradeState.waitEnter) {
                        if (retryCount < 3) {
                            if (smallPackage) {
                                // Small-package mode sends the low byte of bleMtu as hex, so 244
                                // becomes f4; otherwise the payload is 01.
                                String hexString = Integer.toHexString(getBleMtu() & 0xFF);
                                sendCommand(cmd, hexString);
                            } else {
                                sendCommand(cmd, "01");
                            }
                            retryDelay = 5000;
                            sendOtaCommand(cmd);
                        }
                    }
                    // Counted on every firing; once it reaches 3, no command is sent and no new
                    // timer is set.
                    retryCount += 1;

                }
            }, retryDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the transfer object for the downloaded file with 1024-byte blocks and
     * transferCallback; the file name is the text after the last slash, so a/b/fw.bin gives
     * fw.bin. Only in small-package mode is a new PacketSender created; otherwise quadetiaSender
     * keeps its previous value.
     */
    private void startTransmission(boolean isResume) {
        log("startTransmisson", "文件路径 === " + firmwarePath);

        QuadetiaConstants.Builder builder = new QuadetiaConstants.Builder();
        builder.setContext(appContext);
        builder.setFilePath(firmwarePath);
        builder.setFileName(firmwarePath.substring(firmwarePath.lastIndexOf("/") + 1));
        builder.setTargetDir("");
        builder.setResumable(isResume);
        builder.setBlockSize(1024);
        builder.setListener(transferCallback);
        transferManager = builder.build();

        if (smallPackage) {
            quadetiaSender = new PacketSender(this, transferCallback);

        }

    }

    /**
     * Turns off auto reconnect and clears targetMac and the token before asking the GATT to
     * disconnect; the disconnect callback then starts a scan only if manual is false and an
     * upgrade is running, and that scan has no target.
     */
    public void disconnect(boolean manual) {
        autoReconnect = false;
        connected = false;
        manualDisconnect = manual;

        targetMac = "";
        resetToken();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }


    public int getBleMtu() {
        return bleMtu;
    }

    /**
     * Returns null while disconnected, even if a device was picked before.
     */
    public ScanResult getCurrentBikeInfo() {
        if (connected) {
            return currentBikeInfo;
        }
        return null;
    }

    /**
     * Null until service discovery sets it and again after a disconnect.
     */
    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }

    /**
     * Drops the link if it is up and scans for targetMac, and the scan callback reconnects on a
     * match; the disconnect callback may start a second scan 500 ms later, which restarts the
     * first and clears its results.
     */
    public void reconnect() {
        if (connected) bluetoothGatt.disconnect();
        startScan(targetMac);
    }

    public void rescan(String mac) {
        // The target is replaced before reconnect, so any delayed scan from the disconnect
        // callback also looks for the new address.
        targetMac = mac;
        reconnect();
    }

    /**
     * Frame layout: two command bytes, a third byte, then either a fixed 01 or 00 or pendingData
     * as hex text, then the token, padded with 00 to 32 hex characters (16 bytes) and encrypted
     * with skey. Example: inquiryUnit with token 11223344 gives 0102010111223344 followed by eight
     * zero bytes.
     */
    public boolean sendCommand(CommandType commandType, String pendingData) {
        boolean isOTACommand = commandType == CommandType.bleOTA || commandType == CommandType.motorDiverOTA || commandType == CommandType.audioOTA || commandType == CommandType.displayOTA || commandType == CommandType.bmsOTA || commandType == CommandType.ccuOTA || commandType == CommandType.elkOTA || commandType == CommandType.rgbOTA;
        // While an upgrade is between start and end, only token and OTA commands pass; any other
        // command returns false without sending.
        if (commandType != CommandType.getToken && upgradeState != UpgradeState.unknown && upgradeState != UpgradeState.end && !isOTACommand) {
            return false;
        }

        String currentToken = token;

        versionResults.remove(commandType);
        String commandString = "";
        switch (commandType) {
            case inquiryUnit:
                commandString = "01020101" + currentToken;break;
            case inquiryUnitReply:
                commandString = "01020100" + currentToken;break;
            case modifyUnit:
                commandString = "010301" + pendingData + currentToken; break;

            case displayFirmware:
                commandString = "01040101" + currentToken; break;
            case displayHardware:
                commandString = "01050101" + currentToken; break;

            case ecuFirmware:
                commandString = "01060101" + currentToken; break;
            case ecuHardware:
                commandString = "01070101" + currentToken; break;

            case bmsFirmware:
                commandString = "01080101" + currentToken; break;
            case bmsHardware:
                commandString = "01090101" + currentToken; break;

            case ccuFirmware:
                commandString = "010A0101" + currentToken; break;
            case ccuHardware:
                commandString = "010B0101" + currentToken; break;

            case elkFirmware:
                commandString = "010C0101" + currentToken; break;
            case elkHardware:
                commandString = "010D0101" + currentToken; break;

            case rgbFirmware:
                commandString = "010E0101" + currentToken; break;
            case rgbHardware:
                commandString = "010F0101" + currentToken; break;

            case bleFirmware:
                commandString = "01100101" + currentToken; break;
            case bleHardware:
                commandString = "01110101" + currentToken; break;

            case clearing:
                commandString = "022001" + pendingData + currentToken; break;

            case getScreenIntensity:
                commandString = "02370101" + currentToken; break;
            case setScreenIntensity:
                commandString = "023801" + pendingData + currentToken; break;

            case getRpm:
                commandString = "023B0101" + currentToken; break;
            case uploadRpm:
                commandString = "023C02" + pendingData + currentToken; break;

            case getMotorPower:
                commandString = "02410101" + currentToken; break;
            case uploadMotorPower:
                commandString = "024202" + pendingData + currentToken; break;

            case getShutdownTime:
                commandString = "02460101" + currentToken; break;
            case getShutdownTimeReply:
                commandString = "02460100" + currentToken; break;

            case setShutdownTime:
                commandString = "024701" + pendingData + currentToken; break;

            case bleOTA:
                commandString = "030101" + pendingData + currentToken; break;
            case motorDiverOTA:
                commandString = "030201" + pendingData + currentToken; break;

            case displayOTA:
                // Marks a display upgrade, which changes chunk pacing and lets a token reply
                // resend this command.
                pendingTarget = "dis";
                commandString = "030401" + pendingData + currentToken; break;
            case bmsOTA:
                commandString = "030501" + pendingData + currentToken; break;
            case ccuOTA:
                commandString = "030601" + pendingData + currentToken; break;
            case elkOTA:
                commandString = "030701" + pendingData + currentToken; break;
            case rgbOTA:
                commandString = "030801" + pendingData + currentToken; break;


            case motorUnlock:
                commandString = "05010101" + currentToken; break;
            case hubUnlock:
                commandString = "05020101" + currentToken; break;
            case chainUnlock:
                commandString = "05050101" + currentToken; break;
            case chainLock:
                commandString = "05060100" + currentToken; break;
            case chainState:
                commandString = "05070101" + currentToken; break;
            case chainStateReply:
                commandString = "05070100" + pendingData + currentToken; break;

            case motorLock:
                commandString = "050C0101" + currentToken; break;
            case hubLock:
                commandString = "050D0101" + currentToken; break;
            case motorLockState:
                commandString = "050E0101" + currentToken; break;
            case motorLockStateReply:
                commandString = "050E0100" + currentToken; break;

            case hubLockState:
                commandString = "050F0101" + currentToken; break;

            case hubLockStateReply:
                commandString = "050F0100" + currentToken; break;
            case bikeSearch:
                commandString = "05160101" + currentToken; break;

            case lightState:
                commandString = "05450101" + currentToken; break;

            case lightStateReply:
                commandString = "05450100" + currentToken; break;

            case realTimeData:
                commandString = "054602" + pendingData + currentToken; break;

            case lightControl:
                commandString = "054701" + pendingData + currentToken; break;

            case queryRidingData:
                commandString = "05480101" + currentToken; break;

            case uploadRidingData:
                commandString = "054802" + pendingData + currentToken; break;
            case readSpeedLimit:
                commandString = "05490101" + currentToken; break;
            case readSpeedLimitReply:
                commandString = "05490100" + currentToken; break;
            case writeSpeedLimit:
                commandString = "054A02" + pendingData + currentToken; break;
            case getToken:
                // The token request carries no token and is already 32 characters long.
                commandString = "06010101000000000000000000000000"; break;

            case getGear:
                commandString = "08010101" + currentToken; break;
            case gearReply:
                commandString = "08010100" + currentToken; break;
            case setGear:
                commandString = "080202" + pendingData + currentToken; break;

            case getWheelDiameter:
                commandString = "08040101" + currentToken; break;
            case setWheelDiameter:
                commandString = "080502" + pendingData + currentToken; break;

            case gettireCircumference:
                commandString = "08060101" + currentToken; break;
            case settireCircumference:
                commandString = "080702" + pendingData + currentToken; break;

            case setupNavigation:
                commandString = "0A0101" + pendingData + currentToken; break;
            case goNavigation:
                commandString = "0A0508" + pendingData + currentToken; break;

            case bmsBasic:
                commandString = "0B010101" + currentToken; break;
            case bmsBasicRegularUpload:
                commandString = "0B0102" + pendingData + currentToken; break;

            case bmsStatus:
                commandString = "0B020101" + currentToken; break;
            case bmsStatusRegularUpload:
                commandString = "0B0202" + pendingData + currentToken; break;

            case bmsPara:
                commandString = "0B030101" + currentToken; break;
            case bmsParaRegularUpload:
                commandString = "0B0302" + pendingData + currentToken; break;

            case bmsMaintain:
                commandString = "0B040101" + currentToken; break;
            case bmsMaintainRegularUpload:
                commandString = "0B0402" + pendingData + currentToken; break;

            case bmsCell:
                commandString = "0B050101" + currentToken; break;
            case bmsCellRegularUpload:
                commandString = "0B0502" + pendingData + currentToken; break;

        }

        // Listeners are told the command was sent before encryption and the write, and whether or
        // not the write happens.
        for (BleListener listener : listeners) {
            if (listener != null) listener.onCommandSent(commandType, null);
        }

        // A command type without a case leaves the string empty, so it becomes 16 zero bytes; a
        // string longer than 32 characters is not cut.
        while (commandString.length() < 32) {
            commandString += "00";
        }

        log("sendCommand", "加密前：" + commandString);
        byte[] bytesData = CipherHexUtils.hexToBytes(commandString);

        try {
            byte[] encData = CipherHexUtils.encrypt(bytesData, skey);
            log("sendCommand", "加密后：" + CipherHexUtils.bytesToHex(encData));
            // Returns true even when there is no write characteristic or the GATT refuses the
            // write; only an exception from encryption returns false.
            if (writeCharacteristic != null) {
                writeCharacteristic.setValue(encData);
                writeCharacteristic(writeCharacteristic);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // 发送令牌获取请求
    public void sendToken(int attempt) {
        // Attempts 0, 1 and 2 send the request and arm a 500 ms check that retries with tokenRetry
        // plus 1 if no token came back; attempt 3 reports onCommandFailed when the token is still
        // empty. The check is armed only when a write characteristic exists, so without one the
        // loop stops after one try.
        if (attempt < 3) {
            String commandString = "06010101000000000000000000000000";
            while (commandString.length() < 32) {
                commandString = commandString + "00";
            }
            for (BleListener listener : listeners) {
                if (listener != null) listener.onCommandSent(CommandType.getToken, null);
            }
            log("getToken", "第" + (attempt + 1) + "次");
            log("getToken", "加密前：" + commandString);

            byte[] bytesData = CipherHexUtils.hexToBytes(commandString);
            try {
                byte[] encData = CipherHexUtils.encrypt(bytesData, skey);
                log("getToken", "加密后：" + CipherHexUtils.bytesToHex(encData));
                if (writeCharacteristic != null) {
                    writeCharacteristic.setValue(encData);
                    writeCharacteristic(writeCharacteristic);
                    new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (token.isEmpty()) {
                                            tokenRetry +=1;
                                            sendToken(tokenRetry);
                                        }
                                    }
                                }, 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (token.isEmpty()) {
            for (BleListener listener : listeners) {
                if (listener != null) listener.onCommandFailed(CommandType.getToken, null);
            }
        }
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * Disconnecting clears the token, and connecting resets the token retry index, so each new
     * link gets three token tries.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        if (!connected) {
            resetToken();
        } else {
            tokenRetry = 0;
        }
    }

    /**
     * Applies to the next encrypt or decrypt, so a reply to a command sent under the old key is
     * decrypted with the new one.
     */
    public void setSkey(byte[] skey) {
        log("BluetoothLeService", "setSkey");
        this.skey = skey;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }


    /**
     * Enters start, resets the counters and downloads to savePath + filename, so savePath must end
     * with a separator. On success the SHA-1 is checked unless hashValue is empty, then
     * sendOtaCommand starts the command timers. A failed download, a mismatched hash or an
     * exception, including one from a null hashValue, returns to unknown with error 2005.
     */
    public void startFirmwareUpgrade(CommandType commandType, String filename, String downloadUrl, String savePath, String hashValue) {
        log("startFirmwareUpgrade", "cmd:" + commandType.name() + " fileName:" + filename + " downloadUrl:" + downloadUrl + " savePath:" + savePath + " hash:" + hashValue);
        upgradeState = UpgradeState.start;
        retryCount = 0;
        errorCount = 0;
        pendingTarget = "";
        FileDownloadTask downTask = new FileDownloadTask(new DownloadCallback() {
            @Override
            public void onFinished(boolean success, String msg) {

                log("startFirmwareUpgrade", String.valueOf(success) + " msg: " + msg);
                if (success) {
                    currentCommand = commandType;
                    firmwarePath = savePath + filename;
                    try {
                        // 未提供 hash 时直接发送升级命令
                        if (hashValue.equals("")) {
                            sendOtaCommand(commandType);
                            log("startFirmwareUpgrade", "cmd:" + commandType.name() + " fileName:" + filename + " downloadUrl:" + downloadUrl + " savePath:" + savePath + " hash: " + hashValue);
                        } else {
                            // Compared with equals, so hashValue must match the string sha1OfFile
                            // returns character for character.
                            String sha1OfFile = CipherHexUtils.sha1OfFile(firmwarePath);
                            if (hashValue.equals(sha1OfFile)) {
                                log("startFirmwareUpgrade", "success");
                                sendOtaCommand(commandType);

                            } else {
                                upgradeState = UpgradeState.unknown;
                                if (upgradeTimer != null) {
                                    upgradeTimer.cancel();
                                    upgradeTimer = null;
                                }
                                for (BleListener listener : listeners) {
                                    if (listener != null)
                                        listener.onError(commandType, 2005, "invalid hash value");
                                }
                            }
                            log("startFirmwareUpgrade", "cmd:" + commandType.name() + " fileName:" + filename + " downloadUrl:" + downloadUrl + " savePath:" + savePath + " hashValue: " + sha1OfFile);

                        }

                    } catch (Exception e) {
                        upgradeState = UpgradeState.unknown;
                        if (upgradeTimer != null) {
                            upgradeTimer.cancel();
                            upgradeTimer = null;
                        }
                        for (BleListener listener : listeners) {
                            if (listener != null) {
                                listener.onError(commandType, 2005, "invalid hash value " + e.toString());
                            }
                        }
                    }
                } else {

                    upgradeState = UpgradeState.unknown;
                    if (upgradeTimer != null) {
                        upgradeTimer.cancel();
                        upgradeTimer = null;
                    }
                    for (BleListener listener : listeners) {
                        if (listener != null) {
                            listener.onError(commandType, 2005, "download failed reason：onResponsed failed");
                        }
                    }
                }
            }
        }, savePath + filename, downloadUrl);
        downTask.execute();

    }


    // 启动BLE扫描
    public int startScan(String mac) {
        // Stops any running scan, stores the target with null turned into empty, and clears
        // earlier results so all devices are reported again. Returns -1 when enable() returns
        // false and 0 once the LE scan is started.
        log("startScan", "mac: " + mac);
        stopScan();

        targetMac = (mac == null) ? "" : mac;
        scanResults.clear();
        log("mBluetoothAdapter", "isEnabled:" + bluetoothAdapter.isEnabled());

        if (!bluetoothAdapter.enable()) {
            log("mBluetoothAdapter", "enable false");
            return -1;
        } else {
            bluetoothAdapter.startLeScan(scanCallback);
        }
        return 0;
    }
    public void stopScan() {
        bluetoothAdapter.stopLeScan(scanCallback);
    }

    //写信道通知远端设备写入特征数据
    public boolean writeCharacteristic(BluetoothGattCharacteristic writeCharacteristic) {
        // Queues one write on the current GATT and returns false when the adapter or GATT is
        // missing, the stack refuses the write, or it throws; the chunk thread relies on this
        // result to decide whether to move on.
        boolean writeResult = false;
        try {
            if (bluetoothAdapter == null || bluetoothGatt == null) {
            } else if (bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                writeResult = true;
            }
        } catch (Exception ignored) {
        }
        return writeResult;
    }


    /**
     * Callbacks run on whichever thread raised the event: GATT callbacks, Timer threads, the chunk
     * send thread or the main looper.
     */
    public interface BleListener {
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onServicesDiscovered(BluetoothGatt gatt, int status);

        void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState);

        /**
         * Codes used here: 2002 transfer failure, 2003 link lost during the transfer, 2004 ten 43
         * replies in a row, 2005 download or hash failure, 2006 upgrade not entered within the 15
         * s deadline.
         */
        void onError(CommandType cmd, int errCode, String errMsg);

        /**
         * One map instance is shared among all listeners, so a change made by one listener is seen
         * by the next.
         */
        void onResult(CommandType cmd, Map<String, Object> result);

        void onLog(String log);

        void onRssiRead(BluetoothGatt gatt, int rssi, int status);

        void onUpgradeSuccess(CommandType currentCommand);

        /**
         * params is null in every call shown.
         */
        void onCommandSent(CommandType cmd, Object params);

        void onDeviceFound(ScanResult scanResult);

        /**
         * Raised only for getToken, after three tries leave the token empty.
         */
        void onCommandFailed(CommandType cmd, Object params);

        void onConnecting(ScanResult currentBikeInfo);

        /**
         * progress is current divided by total from the transfer, a fraction rather than a
         * percentage.
         */
        void onProgress(CommandType currentCommand, double progress);

        /**
         * result holds value, the number of 43 replies counted so far while waiting to enter the
         * upgrade.
         */
        void onUpgradePrepare(CommandType cmd, Map<String, Object> result);

    }
}
