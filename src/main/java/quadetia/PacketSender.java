/*
 * Sends a large buffer over a BLE write characteristic in chunks of at most maxSize bytes, one
 * chunk at a time. start() splits the buffer and writes the first chunk; the caller must call
 * nextPacket() for each later chunk, and onComplete fires after the last one. A write the stack
 * refuses is retried after ten seconds, up to five times, before onError. A write it accepts must
 * be followed by nextPacket() within two seconds, or the sender resets and reports a timeout.
 */
package quadetia;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.Arrays;

import app.ble.BleManager;

public class PacketSender {
    BleManager bleDevice;
    private TransferListener listener;
    private Timeout sendTimer = new Timeout();
    private Timeout timeoutTimer = new Timeout();
    BluetoothGattCharacteristic characteristic;
    byte[] lastPacket = null;
    int failCount = 0;
    int packetIndex = 0;
    byte[][] packets;
    boolean sending = false;

    public PacketSender(BleManager device, TransferListener listener) {
        this.bleDevice = device;
        this.characteristic = device.getWriteCharacteristic();
        this.listener = listener;
    }


    /**
     * Fires two seconds after an accepted write that gets no nextPacket(), and ends the transfer
     * instead of retrying.
     */
    private Timeout.TimeoutCallback bleTimeoutListener = new Timeout.TimeoutCallback() {

        @Override
        public void onTimeout() {
            Log.d("Subpackage timeout", "------ ble time out ------");
            reset();
            if (listener != null)
                listener.onError("Bluetooth write data timeout");
        }
    };
    private Timeout.TimeoutCallback packetTimeoutListener = new Timeout.TimeoutCallback() {

        @Override
        public void onTimeout() {
            Log.d("Subpackage timeout", "------ time out ------");
            // A reset() in the meantime clears lastPacket, so a late timeout then does nothing.
            if (lastPacket != null) {
                handleFailure("package timeout...");
            }

        }
    };

    private void handleFailure(String error) {
        failCount++;
        Log.d("Subpackage failed", "Fail:" + error + " for " + failCount + " times");
        // failCount counts failures over the whole transfer, not per chunk, since only reset() and
        // the end of the transfer clear it.
        if (failCount < 6)
            sendPacket(lastPacket);
        else { // 发送失败、重置发送器。
            reset();
            if (listener != null)
                listener.onError(error);
        }
    }

    private boolean sendPacket(byte[] packet) {
        boolean written = false;
        try {
            Log.e("写入分包数据：", CipherHexUtils.bytesToSpacedHex(packet));
            lastPacket = packet;
            // 分包发送数据。
            characteristic.setValue(packet);
            written = bleDevice.writeCharacteristic(characteristic);
            // A refused write schedules a retry only if none is pending, so repeated refusals
            // don't stack timers.
            if (!written) {
				if (!timeoutTimer.isPending())
	                timeoutTimer.schedule(packetTimeoutListener, 10 * 1000);
            } else {
                // An accepted write drops any pending retry and starts the two-second wait for
                // nextPacket().
                if (timeoutTimer.isPending())
                    timeoutTimer.cancel();
                sendTimer.schedule(bleTimeoutListener, 2 * 1000);
            }
            return written;
        } catch (Exception exception) {
            exception.printStackTrace();
            // A write that throws is retried as one the stack refused.
            if (!timeoutTimer.isPending())
                timeoutTimer.schedule(packetTimeoutListener, 10 * 1000);
        }
        return false;
    }

    public void reset() {
        sending = false;
        lastPacket = null;
        failCount = 0;
        sendTimer.cancel();
        sendTimer.clearCallback();
    }

    public boolean isSending() {
        return sending;
    }

    /**
     * The chunk count is rounded up and the last chunk holds the remainder, so 10 bytes with
     * maxSize 4 give chunks of 4, 4 and 2.
     */
    public static byte[][] split(byte[] bArray, int maxSize) {
        int bufLen = (int) Math.ceil(bArray.length / (double) maxSize);
        byte[][] bufArray = new byte[bufLen][];

        for (int i = 0; i < bufLen; i++) {
            int start = i * maxSize;
            int end = start + maxSize;
            end = end > bArray.length ? bArray.length : end;
            bufArray[i] = Arrays.copyOfRange(bArray, start, end);
        }
        return bufArray;
    }

    /**
     * Replaces the chunk list and index of any earlier transfer.
     */
    public void start(byte[] largeBuff, int maxSize) {
        byte[][] split = split(largeBuff, maxSize);
        packets = split;
        packetIndex = 0;
        sending = true;
        sendPacket(split[packetIndex]);
    }

    public void nextPacket() {
        // Stops the two-second timeout for the chunk just confirmed before moving on.
        sendTimer.cancel();
        packetIndex++;
        if (packetIndex < packets.length) {
            sending = true;
            sendPacket(packets[packetIndex]);
        } else { // last packet sent.
            sending = false;
            lastPacket = null;
            failCount = 0;
            if (listener != null)
                listener.onComplete();
        }

    }


}
