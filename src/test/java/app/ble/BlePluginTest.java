/*
 * Tests each channel method of BlePlugin through BlePluginExample as the host, with every test
 * starting from a fresh plugin and BleManager. connect() grants permissions, connects to a new
 * StandInBike and waits for the getToken reply. command() sends one command and returns its parsed
 * result. upgrade() and the ota tests serve firmware from FirmwareServer and read the outcome from
 * stateListener events. event() takes each awaited event out of the log, so later waits see only
 * newer ones.
 */
package app.ble;

import static app.ble.BlePluginExample.KEY;
import static app.ble.BlePluginExample.MAC;
import static app.ble.BlePluginExample.args;
import static app.ble.BlePluginExample.firmware;
import static app.ble.BlePluginExample.sha1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import quadetia.CipherHexUtils;
import standin.FirmwareServer;
import standin.StandInBike;

/** Each job of the plugin, called on its channel by the host, against the stand-in bike. */
@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    /**
     * Passed as ptcver to StandInBike and echoed back in the getToken result; the two OTA tests
     * run the same upgrade under each value.
     */
    private static final byte[] WHOLE_BLOCKS = {2, 0};
    private static final byte[] SMALL_PACKETS = {3, 0};
    /**
     * JUnit makes a new test object for each test, so each test has its own host and its own sent
     * log.
     */
    private final BlePluginExample host = new BlePluginExample();
    private StandInBike bike;

    @Before
    public void attach() throws Exception {
        // Boolean.getBoolean reads a system property, so the trace prints only when the tests run
        // with -Dprint=true.
        host.print = Boolean.getBoolean("print");
        host.attach();
    }

    private Map<String, Object> connect(byte[] ptcver) {
        bike = new StandInBike(MAC, "E-Bike", CipherHexUtils.hexToBytes(KEY), ptcver);
        host.grantPermissions();
        // Permissions are granted first, because without them connectTo answers false.
        assertEquals(true, host.call("connectTo", args("autoReconnect", false, "skey", KEY, "mac", MAC.replace(":", ""))));
        // The bike advertises after connectTo has answered; the getToken success shows that the
        // link is up.
        bike.advertise();
        return result(host.event("sendCmdSuccess", "getToken"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> event) {
        // The parsed reply sits under "result" in the event map built by PluginUtils.buildEvent.
        return (Map<String, Object>) event.get("result");
    }

    private Map<String, Object> command(String cmd, Integer... params) {
        // With no params the list is empty, not null.
        assertEquals(true, host.call("sendCommand", args("cmd", cmd, "params", new ArrayList<>(Arrays.asList(params)))));
        return result(host.event("sendCmdSuccess", cmd));
    }

    private Object ota(String cmd, String url, String hash) {
        return host.call("ota", args("cmdDes", cmd, "fileName", "firmware.bin", "url", url, "hash", hash));
    }

    private void broadcast(int state) {
        // Sent to the application, where the plugin's receiver gets it while the main looper runs.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void adapterBroadcastsReachCentralListenerAndOffDropsTheLink() {
        connect(WHOLE_BLOCKS);
        // The test expects STATE_ON to show as 6 on centralListener, and STATE_OFF as 7.
        broadcast(BluetoothAdapter.STATE_ON);
        host.waitFor(() -> host.messages("centralListener").contains(6));
        broadcast(BluetoothAdapter.STATE_OFF);
        host.waitFor(() -> host.messages("centralListener").contains(7));
        // Turning the adapter off also ends the link, giving a disConnect event, false on
        // connectListener and a logger line.
        host.event("disConnect", null);
        assertTrue(host.messages("connectListener").contains(false));
        assertTrue(host.messages("loggerListener").contains("blueToothStateReceiver, onStateOff"));
    }

    @Test
    public void checkBluetoothEnabledAnswersTheOldStateAndSwitchesItOn() {
        // The first call finds the adapter off and answers false; the second answers true, so the
        // first call turned the adapter on.
        assertEquals(false, host.call("checkBluetoothEnabled", null));
        assertEquals(true, host.call("checkBluetoothEnabled", null));
    }

    @Test
    public void startScanAsksForPermissionsThenReportsAndConnectsTheBike() {
        // Without permissions the call answers 0 and asks for both, CONNECT before SCAN, and that
        // order is checked here.
        assertEquals(0, host.call("startScan", args("mac", "", "stopScanWhenDidConnect", true)));
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

        bike = new StandInBike(MAC, "E-Bike", CipherHexUtils.hexToBytes(KEY), WHOLE_BLOCKS);
        host.grantPermissions();
        // The mac filter is given without colons, in ScanResult.identifier form; with
        // stopScanWhenDidConnect, the bike that is found gets connected, as didConnect and
        // connectListener show.
        assertEquals(0, host.call("startScan", args("mac", "C47F0E123456", "stopScanWhenDidConnect", true)));
        bike.advertise();
        assertEquals(MAC, ((Map<?, ?>) host.event("discover", null).get("data")).get("address"));
        host.waitFor(() -> !host.messages("scanListener").isEmpty());
        assertEquals("C47F0E123456", ((Map<?, ?>) host.messages("scanListener").get(0)).get("identifier"));
        host.event("didConnect", null);
        host.waitFor(() -> host.messages("connectListener").contains(true));
    }

    @Test
    public void stopScanEndsTheScan() {
        host.grantPermissions();
        host.call("startScan", args("mac", "", "stopScanWhenDidConnect", true));
        // Exactly one LE scan callback is registered, and stopScan removes it.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        assertEquals(true, host.call("stopScan", null));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectToChecksItsArgumentsThenConnectsAndGetsTheToken() {
        Map<String, Object> connect = args("autoReconnect", false, "skey", KEY, "mac", "C47F0E123456");
        // Each refusal comes before any connection is made: first no permissions, then an empty
        // skey, then an empty mac.
        assertEquals(false, host.call("connectTo", connect));
        host.grantPermissions();
        assertEquals(false, host.call("connectTo", args("autoReconnect", false, "skey", "", "mac", "C47F0E123456")));
        assertEquals(false, host.call("connectTo", args("autoReconnect", false, "skey", KEY, "mac", "")));

        Map<String, Object> token = connect(WHOLE_BLOCKS);
        // The token fields are as StandInBike sends them, with ptcver echoed back.
        assertEquals(4, ((byte[]) token.get("token")).length);
        assertEquals((byte) 1, token.get("vmod"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) token.get("fwver"));
        assertArrayEquals(WHOLE_BLOCKS, (byte[]) token.get("ptcver"));
        host.event("didConnect", null);
        // connectSuccess carries state true in its data, and discoverService follows it.
        assertEquals(true, ((Map<?, ?>) host.event("connectSuccess", null).get("data")).get("state"));
        host.event("discoverService", null);
        assertTrue(host.messages("connectListener").contains(true));
    }

    @Test
    public void sendCommandRepliesComeBackParsed() {
        connect(WHOLE_BLOCKS);
        // The values given to setGear come back from getGear, so the bike keeps them between
        // commands.
        assertEquals((byte) 0, command("setGear", 3, 5).get("ret"));
        Map<String, Object> gear = command("getGear");
        assertEquals(3, gear.get("gear"));
        assertEquals(5, gear.get("gmax"));
        // The version arrives in parts that PluginUtils.parseVersion joins together.
        assertEquals("V1.2.260-2026-12-16", command("displayFirmware").get("version"));
        Map<String, Object> data = command("realTimeData", 0, 1);
        // assertEquals compares boxed values with equals, so each field's type is checked too:
        // speed is a Double, curr an Integer, reblv a Byte and err1 a hex string.
        assertEquals(25.3, data.get("speed"));
        assertEquals(12, data.get("curr"));
        assertEquals(48, data.get("vol"));
        assertEquals(30.5, data.get("remil"));
        assertEquals((byte) 80, data.get("reblv"));
        assertEquals("00", data.get("err1"));
    }

    @Test
    public void repliesAreReadUnderTheCodesTheirCommandsGoOutWith() {
        // Each reply must be parsed under the code its command was sent with; writeSpeedLimit
        // echoes back the two values written.
        connect(WHOLE_BLOCKS);
        assertEquals((byte) 0, command("hubLock").get("ret"));
        Map<String, Object> limit = command("writeSpeedLimit", 20, 28);
        assertEquals(20, limit.get("mo"));
        assertEquals(28, limit.get("sm"));
        assertEquals((byte) 0, command("setupNavigation", 1).get("ret"));
        assertEquals((byte) 0, command("goNavigation", 1, 2, 3, 4, 5, 6, 7, 8).get("ret"));
        assertEquals(2155, command("gettireCircumference").get("tc"));
        assertEquals(10000, command("bmsBasic").get("tcap"));
        assertEquals(5.2, command("bmsStatus").get("curr"));
        assertEquals(13, command("bmsPara").get("csnum"));
        assertEquals(120, command("bmsMaintain").get("cycnum"));
    }

    private void upgrade(byte[] ptcver, String cmd) throws Exception {
        connect(ptcver);
        FirmwareServer server = new FirmwareServer();
        // A file whose SHA-1 begins with a zero.
        byte[] file = firmware(2486);
        // ota answers true at once; the outcome comes later as stateListener events.
        assertEquals(true, ota(cmd, server.serve("firmware.bin", file), sha1(file)));
        host.event("firmwarePrepareUpgrade", cmd);
        // While the upgrade runs, sendCommand answers false.
        assertEquals(false, host.call("sendCommand", args("cmd", "getGear", "params", null)));
        host.event("firmwareUpgradeSuccess", cmd);
        server.stop();
        List<Double> progress = new ArrayList<>();
        // event() took only the prepare and success events, so every firmwareDuringUpgrade message
        // is still in the log.
        for (Object message : host.messages("stateListener")) {
            if (((Map<?, ?>) message).get("event").equals("firmwareDuringUpgrade")) {
                progress.add((Double) result((Map<String, Object>) message).get("value"));
            }
        }
        // 2486 data bytes in 1024-byte steps give 1024/2486 and 2048/2486, then the capped last
        // ACK gives 1.0; both ptcver values must give the same list.
        assertEquals(Arrays.asList(1024 / 2486.0, 2048 / 2486.0, 1.0), progress);
        assertEquals("firmware.bin", bike.fileName());
        // The bike holds the file less its 32-byte header.
        assertArrayEquals(Arrays.copyOfRange(file, 32, file.length), bike.firmware());
    }

    @Test
    public void otaSendsTheFirmwareInWholeBlocks() throws Exception {
        upgrade(WHOLE_BLOCKS, "elkOTA");
    }

    @Test
    public void otaSendsTheFirmwareInSmallPackets() throws Exception {
        upgrade(SMALL_PACKETS, "rgbOTA");
    }

    @Test
    public void otaFailsOnAWrongHashOrAFailedDownload() throws Exception {
        connect(WHOLE_BLOCKS);
        FirmwareServer server = new FirmwareServer();
        // The hash "0123" cannot equal any 40-digit SHA-1, and the failure code is 2005.
        ota("bleOTA", server.serve("firmware.bin", firmware(100)), "0123");
        assertEquals(2005, result(host.event("firmwareUpgradeFailed", "bleOTA")).get("code"));
        // Commands work again afterwards, and getGear answers gear 2.
        assertEquals(2, command("getGear").get("gear"));
        // A live server is asked for a path it does not serve.
        downloadFails(server.serve("firmware.bin", firmware(100)).replace("firmware.bin", "missing.bin"));
        server.stop();
        // This server is stopped before the download, so the connection itself fails.
        FirmwareServer gone = new FirmwareServer();
        String url = gone.serve("firmware.bin", firmware(100));
        gone.stop();
        downloadFails(url);
        // A connection that is reset partway through the file.
        ServerSocket cut = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = cut.accept()) {
                // Lingering with a zero timeout makes close() reset the connection instead of
                // ending it normally, here after 100 of the 1000 promised bytes.
                socket.setSoLinger(true, 0);
                // Reads the request before answering.
                socket.getInputStream().read(new byte[1024]);
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().write(new byte[100]);
                // Keeps the socket open briefly, so the client reads the partial body before the
                // reset.
                Thread.sleep(200);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        downloadFails("http://127.0.0.1:" + cut.getLocalPort() + "/firmware.bin");
        cut.close();
    }

    private void downloadFails(String url) {
        ota("bleOTA", url, "0123");
        Map<String, Object> failed = result(host.event("firmwareUpgradeFailed", "bleOTA"));
        assertEquals(2005, failed.get("code"));
        // All three download failures share code 2005 with the hash case; the error text is what
        // tells them apart.
        assertTrue(((String) failed.get("error")).startsWith("download failed"));
    }

    /** Connects and starts an upgrade of 5000 bytes, up to its first progress. */
    private FirmwareServer upgradeUnderWay() throws Exception {
        connect(WHOLE_BLOCKS);
        FirmwareServer server = new FirmwareServer();
        // 5000 data bytes span five 1024-byte blocks, so after the first progress event most of
        // the file is still to go.
        byte[] file = firmware(5000);
        ota("bleOTA", server.serve("firmware.bin", file), sha1(file));
        host.event("firmwareDuringUpgrade", "bleOTA");
        return server;
    }

    @Test
    public void otaFailsWhenTheBikeCancelsAndLaterCommandsAreSent() throws Exception {
        FirmwareServer server = upgradeUnderWay();
        // A cancel from the bike fails the upgrade with 2002, and sendCommand works again
        // afterwards.
        bike.cancel();
        assertEquals(2002, result(host.event("firmwareUpgradeFailed", "bleOTA")).get("code"));
        assertEquals(2, command("getGear").get("gear"));
        server.stop();
    }

    @Test
    public void otaFailsWhenTheLinkIsLost() throws Exception {
        FirmwareServer server = upgradeUnderWay();
        // Losing the link mid-transfer fails the upgrade with 2003.
        bike.drop();
        assertEquals(2003, result(host.event("firmwareUpgradeFailed", "bleOTA")).get("code"));
        server.stop();
    }

    @Test
    public void otaTimesOutWhenTheLinkIsGoneBeforeItStarts() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread that has no handler of its own, so a failure in a
        // background thread after the failure event is caught.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        connect(WHOLE_BLOCKS);
        bike.drop();
        // The link is known to be down before ota is called, and ota then fails with 2006.
        host.event("disConnect", null);
        FirmwareServer server = new FirmwareServer();
        byte[] file = firmware(100);
        ota("bleOTA", server.serve("firmware.bin", file), sha1(file));
        assertEquals(2006, result(host.event("firmwareUpgradeFailed", "bleOTA")).get("code"));
        // Gives late threads time to throw before the previous handler is put back.
        Thread.sleep(100);
        Thread.setDefaultUncaughtExceptionHandler(before);
        // No thread may have ended with an exception.
        assertEquals(Arrays.asList(), uncaught);
        server.stop();
    }

    @Test
    public void disconnectDropsTheLink() {
        connect(WHOLE_BLOCKS);
        // disconnect answers true at once, and the disConnect event follows.
        assertEquals(true, host.call("disconnect", null));
        host.event("disConnect", null);
        assertTrue(host.messages("connectListener").contains(false));
    }

    @Test
    public void detachingFromTheActivityDropsTheLink() {
        connect(WHOLE_BLOCKS);
        // Detaching also ends the link and stops state broadcasts from reaching centralListener.
        host.plugin.onDetachedFromActivity();
        host.event("disConnect", null);
        assertTrue(host.messages("connectListener").contains(false));
        broadcast(BluetoothAdapter.STATE_ON);
        // Runs the queued main-looper work, so the broadcast has been delivered before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.messages("centralListener").isEmpty());
    }

    @Test
    public void aConfigurationChangeMovesThePluginToTheNewActivity() {
        // After a configuration change the plugin must use the new activity: its permission
        // request lands there, and one STATE_ON still reaches centralListener as 6.
        host.plugin.onDetachedFromActivityForConfigChanges();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        host.plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        assertEquals(0, host.call("startScan", args("mac", "", "stopScanWhenDidConnect", true)));
        assertNotNull(shadowOf(recreated).getLastRequestedPermission());
        broadcast(BluetoothAdapter.STATE_ON);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(6), host.messages("centralListener"));
    }
}
