// Stand-in for the electric bike (a device, which is not rebuilt), on Robolectric's Bluetooth shadows. It advertises,
// offers the bike's GATT service, answers the encrypted commands from the values it holds, and receives firmware as a
// YMODEM-1K receiver, in whole-block mode or in small-packet mode (each piece confirmed with 0x0A); it can cancel a
// transfer with CAN.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import quadetia.Checksum;

/**
 * A connection to the device runs through onNewGattConnection, which builds the service, swaps the
 * app's GATT callback for a Relay and posts the connect event; each characteristic write then
 * reaches written before the app's onCharacteristicWrite. Outside a transfer, 16-byte writes are
 * decrypted with AES/ECB under key and answered by command from held, versions or SETTINGS. Every
 * notification is posted to the main looper through send, so replies arrive only when that looper
 * runs. A command whose code starts with 03 switches the writes to receive until the block after
 * the second EOT, or until drop or cancel clears receiving.
 */
public class StandInBike {
    static final UUID SERVICE = UUID.fromString("60000001-0000-1000-8000-00805F9B34FB");
    static final UUID NOTIFY = UUID.fromString("60000002-0000-1000-8000-00805F9B34FB");
    static final UUID WRITE = UUID.fromString("60000003-0000-1000-8000-00805F9B34FB");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** The MTU the bike reports to an OTA command in small-packet mode. */
    static final int SMALL_PACKET_MTU = 200;
    private static final byte SOH = 1, STX = 2, EOT = 4, ACK = 6, PIECE_OK = 0x0A, NAK = 0x15, CAN = 0x18, CRC_REQUEST = 0x43;

    /** Setting command -> the query whose value it replaces. */
    private static final Map<String, String> SETTINGS = Map.of("0103", "0102", "0238", "0237", "0242", "0241",
            "0247", "0246", "0547", "0545", "054A", "0549", "0802", "0801", "0805", "0804", "0807", "0806");

    private final BluetoothDevice device;
    private final String address;
    private final byte[] key;
    private final byte[] ptcver;
    private final boolean smallPackets;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final Map<String, byte[]> held = new HashMap<>();
    private final Map<String, byte[]> versions = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private byte[] token;

    // The YMODEM receiver.
    private boolean receiving;
    private boolean calling;
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private boolean headerDone;
    private int eots;
    private String fileName;
    private int fileSize;
    private byte[] firmware;

    public StandInBike(String address, String name, byte[] key, byte[] ptcver) {
        this.address = address;
        this.key = key;
        this.ptcver = ptcver;
        this.smallPackets = ptcver[0] > 2;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        hold("0102", 0);
        hold("0237", 3);
        hold("023B", 90);
        hold("0241", 0x01, 0xF4);
        hold("0246", 10);
        hold("050E", 0);
        hold("050F", 1);
        hold("0545", 1);
        // speed 25.3, current 12, voltage 48, remaining 30.5, battery 80, charging 0, light 1, errors 0 and 0
        hold("0546", 0x00, 0xFD, 0x00, 12, 0x00, 48, 0x01, 0x31, 80, 0, 1, 0, 0);
        // time 3600, ride 12.5, total 1234.5, top speed 32.1, average 18.4
        hold("0548", 0x0E, 0x10, 0x00, 125, 0x00, 0x00, 0x30, 0x39, 0x01, 0x41, 0x00, 184);
        hold("0549", 25, 32);
        hold("0801", 2, 5);
        hold("0804", 0x01, 0x13);
        hold("0806", 0x08, 0x6B);
        hold("0B01", 0x27, 0x10, 0x1F, 0x40, 80, 95);
        hold("0B02", 1, 0x00, 52, 0x00, 0xBB, 0x80, 25);
        hold("0B03", 13, 4, 0x27, 0x10, 20, 30, 1);
        hold("0B04", 0x00, 120, 0x01, 0x2C, 0x00, 5, 0);
        for (int code = 0x0104; code <= 0x0111; code++) {
            versions.put(String.format("%04X", code), ("V1.2." + code + "-2026-12-16").getBytes(StandardCharsets.US_ASCII));
        }
    }

    private void hold(String code, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        held.put(code, bytes);
    }

    /** Reports the bike to every scan in progress. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Drops the link, as a bike that goes out of range. */
    public synchronized void drop() {
        receiving = false;
        calling = false;
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Gives up the transfer in progress with CAN, as a receiver that cancels it. */
    public synchronized void cancel() {
        receiving = false;
        send(CAN);
    }

    public synchronized String fileName() {
        return fileName;
    }

    public synchronized byte[] firmware() {
        return firmware;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        // BleManager reads its gatt field in the callback, and that is set only when connectGatt returns.
        radio.post(() -> shadow.notifyConnection(address));
    }

    /** Sees each write of the app and hands every call on to the app's callback. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            written(characteristic.getValue().clone());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /** Sends bytes as a notification, after the radio's delay. */
    private void send(byte... bytes) {
        radio.post(() -> {
            notify.setValue(bytes);
            app.onCharacteristicChanged(gatt, notify);
        });
    }

    private void reply(String code, byte[] payload) {
        byte[] plain = new byte[16];
        plain[0] = (byte) Integer.parseInt(code.substring(0, 2), 16);
        plain[1] = (byte) Integer.parseInt(code.substring(2), 16);
        plain[2] = (byte) payload.length;
        System.arraycopy(payload, 0, plain, 3, payload.length);
        send(crypt(Cipher.ENCRYPT_MODE, plain));
    }

    private byte[] crypt(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void written(byte[] value) {
        if (receiving) {
            receive(value);
        } else if (value.length == 16) {
            command(crypt(Cipher.DECRYPT_MODE, value));
        }
    }

    private void command(byte[] plain) {
        String code = String.format("%02X%02X", plain[0], plain[1]);
        int length = plain[2];
        byte[] params = Arrays.copyOfRange(plain, 3, 3 + length);
        if (code.equals("0601")) {
            token = new byte[4];
            new SecureRandom().nextBytes(token);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.writeBytes(token);
            payload.writeBytes(new byte[]{1, 1, 2, 3});
            payload.writeBytes(ptcver);
            reply(code, payload.toByteArray());
            return;
        }
        if (token == null || !Arrays.equals(token, Arrays.copyOfRange(plain, 3 + length, 7 + length))) {
            return;
        }
        if (code.startsWith("03")) {
            reply(code, smallPackets ? new byte[]{0, (byte) SMALL_PACKET_MTU} : new byte[]{0});
            startReceiving();
        } else if (versions.containsKey(code)) {
            // A version comes in parts of 13 bytes; a shorter part, empty at need, is the last.
            byte[] text = versions.get(code);
            for (int start = 0; start <= text.length; start += 13) {
                reply(code, Arrays.copyOfRange(text, start, Math.min(start + 13, text.length)));
            }
        } else if (held.containsKey(code)) {
            reply(code, held.get(code));
        } else if (SETTINGS.containsKey(code)) {
            held.put(SETTINGS.get(code), params);
            // The speed limit setting is answered with the limits it set; every other one with ret 0.
            reply(code, code.equals("054A") ? params : new byte[]{0});
        } else {
            reply(code, new byte[]{0});
        }
    }

    private void startReceiving() {
        receiving = true;
        calling = true;
        headerDone = false;
        eots = 0;
        block.reset();
        data.reset();
        radio.postDelayed(this::call, 500);
    }

    /** Asks for the transfer with 'C' every 500 ms until the first bytes of block 0 come in. */
    private synchronized void call() {
        if (calling) {
            send(CRC_REQUEST);
            radio.postDelayed(this::call, 500);
        }
    }

    private void receive(byte[] bytes) {
        if (block.size() == 0 && bytes[0] != SOH && bytes[0] != STX && bytes[0] != EOT) {
            return;
        }
        calling = false;
        block.writeBytes(bytes);
        if (smallPackets) {
            send(PIECE_OK);
        }
        byte[] received = block.toByteArray();
        if (received[0] == EOT) {
            block.reset();
            eots++;
            send(eots == 1 ? new byte[]{NAK} : new byte[]{ACK, CRC_REQUEST});
            return;
        }
        int size = (received[0] == STX ? 1024 : 128) + 5;
        if (received.length < size) {
            return;
        }
        block.reset();
        byte[] payload = Arrays.copyOfRange(received, 3, size - 2);
        int crc = (received[size - 2] & 0xFF) << 8 | (received[size - 1] & 0xFF);
        // The check compares the block number only with its complement, not with the number
        // expected next, so a repeated or skipped block is stored as new data, unlike a YMODEM
        // receiver, which acknowledges a repeated block without storing it again.
        if (received[2] != (byte) ~received[1] || new Checksum().calculate(payload) != crc) {
            send(NAK);
        } else if (!headerDone) {
            headerDone = true;
            String[] header = new String(payload, StandardCharsets.US_ASCII).split("\0");
            fileName = header[0];
            fileSize = Integer.parseInt(header[1]);
            send(ACK, CRC_REQUEST);
        } else if (eots >= 2) {
            receiving = false;
            firmware = Arrays.copyOf(data.toByteArray(), fileSize);
            send(ACK);
        } else {
            data.writeBytes(payload);
            send(ACK);
        }
    }
}
