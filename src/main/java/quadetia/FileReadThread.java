/*
 * Reads a file on its own thread one packet at a time and hands each packet, framed by
 * PacketBuilder, to a ReadListener. run opens the stream and loops while running is set. After
 * each read it waits until another thread calls allowRead(), so the consumer sets the pace of the
 * reads. Unless QuadetiaConstants.noHeader is set, the first read also takes 32 extra leading
 * bytes and drops them. At end of file the stream is closed and onEnd fires; cancel() stops the
 * loop from outside and detaches the listener.
 */
package quadetia;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileReadThread extends Thread {

    private InputStream stream = null;
    private ReadListener listener;
    private String fileUri;
    private Context context;
    /**
     * Cleared as each packet is read and set by allowRead() from another thread, so it gates the loop.
     */
    private AtomicBoolean reading = new AtomicBoolean(false);

    private volatile boolean running = false;
    /**
     * Holds the estimate from available(), taken when the stream is opened; it is zero until then.
     */
    private int available = 0;

    FileReadThread(Context context, String fileUri, ReadListener listener) {
        this.context = context;
        this.fileUri = fileUri;
        this.listener = listener;
    }

    public interface ReadListener {
        void onData(byte[] buff);

        void onEnd();
    }

    private void openStream() throws IOException {
        if (stream == null) {
            try {
                stream = PacketBuilder.openStream(context, fileUri);
                available = stream.available();
            } catch (IOException exception) {
                exception.printStackTrace();
                // The caller hears that the file cannot be read, instead of reading a null stream.
                throw exception;
            }
        }
    }

    private void closeStream() {
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    private void stopReading() {
        Log.i("FileSteamThread", "onStop");
        running = false;
        reading.set(false);
        available = 0;
        closeStream();
    }

    private void readLoop() throws IOException {
        byte[] buff, readBuff;
        int len;
        // Starts at 1; the file header packet from buildFileHeader uses index 0.
        byte packetNumber = 1;
        boolean firstPacket = true;
        openStream();
        buff = new byte[QuadetiaConstants.packetSize];
        reading.set(true);
        running = true;
        // While reading is clear, the loop keeps spinning without blocking until allowRead() or
        // cancel() changes the flags.
        while (running) {
            if (reading.get()) {
                if (!QuadetiaConstants.noHeader && firstPacket) {
                    // The extra 32 bytes hold the leading part that gets dropped, so the first
                    // packet still carries up to packetSize bytes of file data.
                    readBuff = new byte[QuadetiaConstants.packetSize + 32];
                } else
                    readBuff = new byte[QuadetiaConstants.packetSize];
                // A read may return fewer bytes than asked for; buildPacket pads the rest.
                len = stream.read(readBuff);
                if (len != -1) {
                    // Cleared before the packet is handed on, so that an allowRead() it brings about is kept.
                    reading.set(false);
                    Log.e("AAAAAAAAAAAAA", CipherHexUtils.bytesToSpacedHex(readBuff));

                    if (!QuadetiaConstants.noHeader && firstPacket) {
                        // Skips the first 32 bytes. With a packetSize of 1024 and 1056 bytes read,
                        // len becomes 1024 and the packet holds bytes 32 to 1055.
                        buff = CipherHexUtils.copyRange(readBuff, 32, QuadetiaConstants.packetSize);
                        len -= 32;
                        byte[] value = PacketBuilder.buildPacket(buff, len, packetNumber);
                        if (listener != null)
                            listener.onData(value);
                    } else {
                        byte[] value = PacketBuilder.buildPacket(readBuff, len, packetNumber);
                        if (listener != null)
                            listener.onData(value);
                    }

                    // packet number, wraps around as a byte
                    packetNumber++;
                    firstPacket = false;
                } else {
                    QuadetiaLog.logError("The file data has all been read...");
                    if (listener != null) {
                        // Closes and reports the end only while a listener is still attached;
                        // after cancel() the stream is already closed.
                        stopReading();
                        listener.onEnd();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Opens the stream on first use, so it can be called before run(), and returns the size
     * recorded at open time.
     */
    int getAvailable() throws IOException {
        if (available == 0 || stream == null)
            openStream();
        return available;
    }

    void allowRead() {
        reading.set(true);
    }

    //提前中断线程
    void cancel() {
        // Clearing running ends readLoop at its next check, and the null listener blocks any later
        // onData or onEnd.
        stopReading();
        listener = null;
    }

    @Override
    public void run() {
        try {
            // IOExceptions from opening or reading are only printed, and the listener gets no
            // onEnd in that case.
            readLoop();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

    }
}
