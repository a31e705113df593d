/*
 * Bridges a Flutter MethodChannel named me_ble_plugin to BleManager: Dart calls arrive in
 * onMethodCall, are checked for permissions and arguments, and are forwarded to the manager. The
 * manager's listener callbacks come back to this class and are posted to the main looper as
 * invokeMethod calls on stateListener, connectListener, scanListener, centralListener and
 * loggerListener. Attaching to the engine creates the channel and registers this object as a
 * manager listener. Attaching to an activity builds the PermissionHelper and registers a receiver
 * for adapter state changes, so connectTo, startScan and ota need onAttachedToActivity to have run
 * first.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import quadetia.CipherHexUtils;
import quadetia.PairFormatter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as both the channel's call handler and a BleManager.BleListener, so one object receives
 * Dart calls and manager events and shares channel and bleManager between the two paths.
 */
public class BlePlugin implements FlutterPlugin, MethodCallHandler, BleManager.BleListener, ActivityAware {
    private MethodChannel channel;
    /**
     * Application context from the engine binding; it is used for permission checks and for the
     * external files directory passed in ota.
     */
    Context context;
    /**
     * Current activity, replaced on each onAttachedToActivity; the Bluetooth state receiver is
     * registered and unregistered against it.
     */
    Activity activity;
    /**
     * Rebuilt on each activity attach, so permission requests always go to the current activity.
     */
    PermissionHelper permissionHelper;
    BleManager bleManager;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one the Dart side opens, and every invokeMethod in this
        // class goes through this channel.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "me_ble_plugin");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
        // The manager is obtained with the application context, and this plugin is added as its
        // listener so manager events reach the callbacks below; onDetachedFromEngine removes it
        // again.
        bleManager = BleManager.getInstance(this.context);
        bleManager.addListener(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Removing the listener stops manager events from being posted to a channel whose engine
        // is gone.
        bleManager.listeners.remove(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the receiver is dropped here, not the BLE connection, so a configuration change
        // such as rotation keeps the link; reattaching registers a new receiver.
        activity.unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Reuses the full attach path, which recreates the PermissionHelper and the receiver for
        // the new activity.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // A real detach, unlike the config-change case, also disconnects before the receiver is
        // unregistered.
        bleManager.disconnect(true);
        activity.unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        permissionHelper = new PermissionHelper(this.context, this.activity);

        // A new receiver is made on each attach, pairing with the unregister calls in both detach
        // methods.
        bluetoothReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(bluetoothReceiver, filter);
        bluetoothReceiver.setCallback(new BluetoothStateReceiver.BluetoothStateCallback() {
            @Override
            public void onStateTurningOn() {
                onLog(PairFormatter.join("blueToothStateReceiver", "onStateTurningOn"));
            }

            @Override
            public void onStateTurningOff() {
                onLog(PairFormatter.join("blueToothStateReceiver", "onStateTurningOff"));
            }

            @Override
            public void onStateOn() {
                onLog(PairFormatter.join("blueToothStateReceiver", "onStateOn"));
                // Dart receives the plain integer 6 on centralListener here, and 7 in onStateOff.
                channel.invokeMethod("centralListener", 6);
            }

            @Override
            public void onStateOff() {
                // When the adapter turns off, the manager is disconnected first, before the log
                // and the Dart notification.
                bleManager.disconnect(true);
                onLog(PairFormatter.join("blueToothStateReceiver", "onStateOff"));
                channel.invokeMethod("centralListener", 7);
            }
        });


    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Method names not listed here fall through the switch without any call on result.
        switch (call.method) {
            case "disconnect": {
                bleManager.disconnect(true);
                result.success(true);
                break;
            }
            case "connectTo": {
                // Permissions are checked before any argument is read; when some are missing they
                // are requested and the call answers false at once, without waiting for the user,
                // so Dart has to call connectTo again after granting.
                ArrayList<String> missingPermissions = permissionHelper.getMissingPermissions();
                if (!missingPermissions.isEmpty()){
                    permissionHelper.requestPermissions(missingPermissions);
                    onLog(PairFormatter.join("connectTo", "no permission"));
                    result.success(false);
                    break;
                }
                Map<String, Object> data = (Map<String, Object>) call.arguments;

                boolean autoReconnect = (boolean) data.get("autoReconnect");
                // autoReconnect and the key are stored on the manager before mac is checked, so a
                // call with an empty mac still leaves both changed.
                bleManager.setAutoReconnect(autoReconnect);
                String skey = (String) data.get("skey");
                if (skey == null || skey.isEmpty()) {
                    onLog(PairFormatter.join("connectTo", "skey isEmpty"));
                    result.success(false);
                    break;
                }

                // The hex text is turned into raw bytes by CipherHexUtils before setSkey stores
                // it.
                bleManager.setSkey(CipherHexUtils.hexToBytes(skey));

                String mac = (String) data.get("mac");
                if (mac == null || mac.isEmpty()) {
                    onLog(PairFormatter.join("connectTo", "mac isEmpty"));
                    result.success(false);
                    break;
                }

                // The true reply is sent right after rescan returns, so it does not report whether
                // a connection was made.
                bleManager.rescan(mac);
                result.success(true);
                break;
            }
            case "stopScan": {
                bleManager.stopScan();
                result.success(true);
                break;
            }
            case "startScan": {
                Map<String, Object> data = (Map<String, Object>) call.arguments;

                Boolean stopScanWhenDidConnect = (Boolean) data.get("stopScanWhenDidConnect");
                // The flag is applied before the permission check, so it takes effect even when
                // this call ends up requesting permissions instead of scanning.
                bleManager.setAutoConnect(stopScanWhenDidConnect);

                ArrayList<String> missingPermissions = permissionHelper.getMissingPermissions();

                onLog(PairFormatter.join("startScan", "grantedPermissions：" + missingPermissions.toString())
                );
                // With all permissions granted, the reply is whatever startScan returns for the
                // optional mac; otherwise permissions are requested and the reply is 0.
                if (missingPermissions.isEmpty()) {
                    String mac = (String) data.get("mac");
                    result.success(bleManager.startScan(mac));
                } else {
                    permissionHelper.requestPermissions(missingPermissions);
                    result.success(0);
                }
                break;
            }
            case "checkBluetoothEnabled": {
                // enableBluetooth runs on the main looper and result is answered from inside the
                // posted Runnable, so the reply reaches Dart after this method has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        boolean bluetoothEnabled = bleManager.enableBluetooth();
                        result.success(bluetoothEnabled);
                    }
                });
                break;
            }
            case "sendCommand": {
                Map<String, Object> data = (Map<String, Object>) call.arguments;

                String cmd = (String) data.get("cmd");
                ArrayList<Integer> params = (ArrayList<Integer>) data.get("params");
                // Without params, or with an empty list, the command is sent with an empty hex
                // string; otherwise the integers are joined into one hex string by
                // boxedBytesToHex.
                String hexParams = "";
                if (params != null && params.size() > 0) {
                    hexParams = CipherHexUtils.boxedBytesToHex(params.toArray(new Integer[0]));
                }

                // valueOf needs cmd to match a CommandType constant name exactly, including case;
                // otherwise it throws IllegalArgumentException and nothing is sent.
                CommandType commandType = CommandType.valueOf(cmd);

                Boolean sendResult = bleManager.sendCommand(commandType, hexParams);
                result.success(sendResult);
                break;
            }
            case "ota": {
                ArrayList<String> missingPermissions = permissionHelper.getMissingPermissions();
                if (!missingPermissions.isEmpty()){
                    permissionHelper.requestPermissions(missingPermissions);
                    onLog(PairFormatter.join("ota", "no permission"));
                    result.success(false);
                    break;
                }
                Map<String, Object> data = (Map<String, Object>) call.arguments;

                String cmdDes = (String) data.get("cmdDes");
                String fileName = (String) data.get("fileName");
                String url = (String) data.get("url");
                String hash = (String) data.get("hash");
                CommandType commandType = CommandType.valueOf(cmdDes);
                onLog(PairFormatter.join("onMethodCall ota", data.toString()));

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The destination passed is the app's external files directory with a
                        // trailing slash; fileName, url and hash are forwarded unchanged.
                        bleManager.startFirmwareUpgrade(commandType, fileName, url, context.getExternalFilesDir(null).getAbsolutePath() + "/", hash);
                    }
                });
                // true is answered as soon as the upgrade is posted, before it runs, so it only
                // confirms that the request was queued.
                result.success(true);
                break;
            }
        }
    }


    @Override
    public void onCommandSent(CommandType cmd, Object params) {
        onLog(PairFormatter.join("onSendCommand", cmd.name() + "_" + params));
        // The event is posted to the main looper because MethodChannel.invokeMethod has to run on
        // the platform thread; the same pattern is used by each callback below that talks to Dart.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The bike info is read when the Runnable runs, not when the callback fired.
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.sendCmd, bleManager.getCurrentBikeInfo(), cmd, params, null));
            }
        });
    }

    @Override
    public void onCommandFailed(CommandType cmd, Object params) {
        // BleManager calls this when no token came back after the retries.
        onLog(PairFormatter.join("onSendCommandFailed", cmd.name() + "_" + params));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.sendCmdFailed, bleManager.getCurrentBikeInfo(), cmd, params, null));
            }
        });
    }

    @Override
    public void onResult(CommandType cmd, Map<String, Object> result) {
        onLog(PairFormatter.join("onSendCommandChanged", cmd.name() + "_" + result));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A successful command reply is sent as a sendCmdSuccess event, with the result
                // map in the params position.
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.sendCmdSuccess, bleManager.getCurrentBikeInfo(), cmd, result, null));
            }
        });
    }


    @Override
    public void onUpgradePrepare(CommandType cmd, Map<String, Object> result) {
        onLog(PairFormatter.join("onUpgradePrepare", cmd.name()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.firmwarePrepareUpgrade, bleManager.getCurrentBikeInfo(), cmd, result, null));
            }
        });
    }

    @Override
    public void onProgress(CommandType cmd, double percentage) {
        onLog(PairFormatter.join("onUpgradeDuring", cmd.name()));

        // The percentage is wrapped in a map under value, so 42.5 arrives as a map whose value
        // entry is 42.5, shaped like the other result maps.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("value", percentage);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.firmwareDuringUpgrade, bleManager.getCurrentBikeInfo(), cmd, result, null));
            }
        });
    }

    @Override
    public void onUpgradeSuccess(CommandType cmd) {
        onLog(PairFormatter.join("onUpgradeSuccess", cmd.name()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.firmwareUpgradeSuccess, bleManager.getCurrentBikeInfo(), cmd, null, null));
            }
        });
    }


    @Override
    public void onError(CommandType cmd, int errCode, String errMsg) {
        onLog(PairFormatter.join("onUpgradeFailed", cmd.name() + " error: " + errMsg));
        // Error code and text are sent as a map with keys code and error, and the event type is
        // firmwareUpgradeFailed whichever command failed.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", errCode);
        result.put("error", errMsg);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.firmwareUpgradeFailed, bleManager.getCurrentBikeInfo(), cmd, result, null));
            }
        });
    }


    /**
     * Created anew in onAttachedToActivity and unregistered in both detach methods.
     */
    BluetoothStateReceiver bluetoothReceiver;


    @Override
    public void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState) {
        onLog(PairFormatter.join("onConnectionStateChange", "status: " + status + " newState: " + newState));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 更新连接状态
                boolean connected = false;

                // Only CONNECTED and DISCONNECTED send a stateListener event; any other newState,
                // such as STATE_CONNECTING, sends none but still reaches connectListener as false.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    Map<String, Object> result = new HashMap<>();
                    result.put("state", true);
                    // For a connect, the last buildEvent argument carries a map with state set to
                    // true; a disconnect sends no such map.
                    channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.connectSuccess, bleManager.getCurrentBikeInfo(), null, null, result));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connected = false;
                    channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.disConnect, bleManager.getCurrentBikeInfo(), null, null, null));
                }
                channel.invokeMethod("connectListener", connected);
            }
        });
    }


    @Override
    public void onDeviceFound(ScanResult scanResult) {
        onLog(PairFormatter.join("onScanChanged ", scanResult.getName() + " : " + scanResult.address));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The same scan map goes out twice: as a discover event on stateListener and on
                // its own on scanListener.
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.discover, bleManager.getCurrentBikeInfo(), null, null, scanResult.toMap()));
                channel.invokeMethod("scanListener", scanResult.toMap());
            }
        });
    }


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        onLog(PairFormatter.join("onServicesDiscovered", String.valueOf(status)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.discoverService, bleManager.getCurrentBikeInfo(), null, null, null));
            }
        });
    }

    /**
     * Writes, RSSI reads and characteristic reads are not forwarded to Dart.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onRssiRead(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onLog(PairFormatter.join("onCharacteristicChanged", "uuid: " + characteristic.getUuid().toString()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only the UUID is logged; the event itself carries no characteristic value, just
                // the current bike info.
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.updateValue, bleManager.getCurrentBikeInfo(),null, null, null));
            }
        });
    }

    @Override
    public void onConnecting(ScanResult scanResult) {
        // scanResult can be null here; the log covers that case, and the null is still passed on
        // to buildEvent.
        if (scanResult != null) {
            onLog(PairFormatter.join("onDidConnect", scanResult.identifier));
        } else {
            onLog(PairFormatter.join("onDidConnect", "null"));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the other events, this one is built from the scanResult argument instead
                // of getCurrentBikeInfo().
                channel.invokeMethod("stateListener", PluginUtils.buildEvent(EventType.didConnect, scanResult, null, null, null));
            }
        });
    }



    @Override
    public void onLog(String str) {
        // Log lines also go through the main looper, so they reach Dart in the order they were
        // posted, interleaved with the events.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("loggerListener", str);
            }
        });
    }
}
