/*
 * Hosts BlePlugin under Robolectric, acting as its BinaryMessenger. attach() resets the BleManager
 * singleton, creates the plugin and gives it an application binding and an activity, and the
 * plugin then registers its MethodCallHandler here. call() invokes that handler and drives the
 * main looper until the answer arrives, while every message the plugin sends back is appended to
 * sent under its lock. messages() reads that log by method name, and event() waits for a
 * stateListener event and removes it, so each event is taken only once. run() walks one whole
 * session against StandInBike and FirmwareServer, printing both directions.
 */
package app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import quadetia.CipherHexUtils;
import standin.FirmwareServer;
import standin.StandInBike;

/**
 * The example host: it plays the Flutter engine's part for BlePlugin on channel me_ble_plugin, under Robolectric,
 * against the stand-in bike, and prints every call and every message the plugin sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePluginExample implements BinaryMessenger {
    /**
     * Given with colons to StandInBike and sent to connectTo without them, as "C47F0E123456".
     */
    static final String MAC = "C4:7F:0E:12:34:56";
    /**
     * Hex text of the key: connectTo takes this text as skey, while StandInBike gets the bytes
     * from CipherHexUtils.hexToBytes.
     */
    static final String KEY = "00112233445566778899aabbccddeeff";

    /**
     * Every message the plugin has sent, in arrival order; event() removes the entries it takes,
     * while messages() leaves them in place.
     */
    final List<MethodCall> sent = new ArrayList<>();
    /**
     * Turns the console trace of both directions on or off; BlePluginTest sets it from the print
     * system property.
     */
    boolean print = true;
    /**
     * Set when the plugin registers during attach(); call() needs it, so attach() must come first.
     */
    MethodChannel.MethodCallHandler handler;
    BlePlugin plugin;
    Activity activity;

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // The channel name is not checked, so whichever handler registers last receives every
        // call.
        this.handler = handler;
    }

    @Override
    public void send(String channel, MethodCall call) {
        // Every read and write of sent holds this lock, so a message recorded on one thread is
        // never seen half-added by a loop on another.
        synchronized (sent) {
            sent.add(call);
        }
        if (print) {
            System.out.println("<- " + call.method + " " + show(call.arguments));
        }
    }

    /** Creates BlePlugin and attaches it to the engine and to an activity, as the Flutter host does. */
    void attach() throws Exception {
        // BleManager is a process-wide singleton; each run starts with a new one.
        Field instance = BleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target sets the static field itself.
        instance.set(null, null);
        plugin = new BlePlugin();
        // The binding names this object as the messenger, which is how the plugin's outgoing
        // messages land in send().
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda hands the plugin the Robolectric activity, which records permission requests
        // for the tests to read back with getLastRequestedPermission.
        plugin.onAttachedToActivity(() -> activity);
    }

    void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Calls a channel method and waits for its answer. */
    Object call(String method, Object arguments) {
        // The array starts out holding this, which no answer can be, so a null answer still ends
        // the wait.
        Object[] answer = {this};
        handler.onMethodCall(new MethodCall(method, arguments), result -> answer[0] = result);
        // The answer may come later from a looper task or another thread; waitFor keeps the main
        // looper running until it arrives, or fails after 30 seconds.
        waitFor(() -> answer[0] != this);
        if (print) {
            System.out.println("-> " + method + " " + show(arguments) + " answered " + show(answer[0]));
        }
        return answer[0];
    }

    /** A message as the Dart side would see it, byte arrays included. */
    static String show(Object value) {
        // Arrays print as their elements, e.g. [2, 0], and map values are shown recursively;
        // anything else, null included, goes through String.valueOf.
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        if (value instanceof Map) {
            StringJoiner map = new StringJoiner(", ", "{", "}");
            ((Map<?, ?>) value).forEach((key, item) -> map.add(key + "=" + show(item)));
            return map.toString();
        }
        return String.valueOf(value);
    }

    /** Drives the main looper in small steps alongside real time until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time, not looper time.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each round moves looper time 10 ms and lets 10 ms of real time pass, so both
            // main-thread tasks and work on other threads go on.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The arguments of the channel messages sent so far under method. */
    List<Object> messages(String method) {
        List<Object> found = new ArrayList<>();
        synchronized (sent) {
            for (MethodCall call : sent) {
                if (call.method.equals(method)) {
                    found.add(call.arguments);
                }
            }
        }
        return found;
    }

    /** Waits for the first stateListener event of that name (and command, where not null), and takes it. */
    @SuppressWarnings("unchecked")
    Map<String, Object> event(String event, String cmd) {
        // An array, because the lambda can only assign through a final reference.
        Map<String, Object>[] found = new Map[1];
        waitFor(() -> {
            synchronized (sent) {
                for (MethodCall call : sent) {
                    Map<String, Object> map = call.method.equals("stateListener") ? (Map<String, Object>) call.arguments : null;
                    if (map != null && map.get("event").equals(event) && (cmd == null || cmd.equals(map.get("cmd")))) {
                        // Removing the taken event lets a later call for the same name and command
                        // wait for the next one; the loop returns at once, so iteration never
                        // continues over the changed list.
                        sent.remove(call);
                        found[0] = map;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value: args("cmd", "getGear", "params", null) gives a map
        // with a null params entry, and an odd count throws ArrayIndexOutOfBoundsException at
        // pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A firmware file: a 32-byte header, then data of the given length. */
    static byte[] firmware(int length) {
        byte[] file = new byte[32 + length];
        for (int i = 0; i < file.length; i++) {
            // Byte i is (i * 7 + 3) cut to 8 bits, so the content is fixed for a given length:
            // bytes 0, 1 and 37 are 3, 10 and 6.
            file[i] = (byte) (i * 7 + 3);
        }
        return file;
    }

    /** SHA-1 in the form the plugin compares: 40 hex digits. */
    static String sha1(byte[] bytes) throws Exception {
        // The digest is read as a positive number and padded to 40 digits, so a digest that starts
        // with a zero byte keeps its leading zeros.
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
    }

    @Test
    public void run() throws Exception {
        StandInBike bike = new StandInBike(MAC, "E-Bike", CipherHexUtils.hexToBytes(KEY), new byte[]{2, 0});
        FirmwareServer server = new FirmwareServer();
        attach();
        call("checkBluetoothEnabled", null);
        // The first startScan runs without permissions; BlePluginTest shows that it answers 0 and
        // asks the activity for them. The second call follows the grant.
        call("startScan", args("mac", "", "stopScanWhenDidConnect", true));
        grantPermissions();
        call("startScan", args("mac", "", "stopScanWhenDidConnect", true));
        // The bike advertises only when told to, so the scan result can only come after this line.
        bike.advertise();
        waitFor(() -> !messages("scanListener").isEmpty());
        call("stopScan", null);
        // The mac goes without colons, which is the form of ScanResult.identifier.
        call("connectTo", args("autoReconnect", false, "skey", KEY, "mac", MAC.replace(":", "")));
        // A second advertisement after connectTo; event() then waits until getToken has succeeded.
        bike.advertise();
        event("sendCmdSuccess", "getToken");
        call("sendCommand", args("cmd", "getGear", "params", null));
        event("sendCmdSuccess", "getGear");
        // setGear takes two parameters, and the following getGear reads back what the bike now
        // holds.
        call("sendCommand", args("cmd", "setGear", "params", new ArrayList<>(Arrays.asList(3, 5))));
        event("sendCmdSuccess", "setGear");
        call("sendCommand", args("cmd", "getGear", "params", null));
        event("sendCmdSuccess", "getGear");
        call("sendCommand", args("cmd", "displayFirmware", "params", null));
        event("sendCmdSuccess", "displayFirmware");
        call("sendCommand", args("cmd", "realTimeData", "params", new ArrayList<>(Arrays.asList(0, 1))));
        event("sendCmdSuccess", "realTimeData");
        // 2000 data bytes after the 32-byte header, so the bike should end up holding 2000 bytes.
        byte[] file = firmware(2000);
        // hash is the SHA-1 of the whole file, header included, and url points at FirmwareServer's
        // copy of it.
        call("ota", args("cmdDes", "bleOTA", "fileName", "firmware.bin", "url", server.serve("firmware.bin", file), "hash", sha1(file)));
        event("firmwareUpgradeSuccess", null);
        call("disconnect", null);
        // The link is down once connectListener has carried false.
        waitFor(() -> messages("connectListener").contains(false));
        // Compares the bike's stored firmware with the file less its 32-byte header, which the
        // sender drops while QuadetiaConstants.noHeader is false.
        System.out.println("The bike holds " + bike.firmware().length + " bytes of " + bike.fileName() + ", the served file less its header: "
                + Arrays.equals(bike.firmware(), Arrays.copyOfRange(file, 32, file.length)));
        server.stop();
    }
}
