/*
 * Runs the sender as a state machine over Step. Each byte from the receiver passes through
 * handle() under the object's lock, and each block leaves through listener.onPacket(). A 'C'
 * brings the header block; an ACK and a second 'C' start FileReadThread, whose onData blocks go
 * out one per ACK, and its onEnd sends EOT. After EOT's ACK, a third 'C' brings the empty block,
 * and the ACK to that ends with onReady(). CAN or an IOException stops the sender for good, and
 * abort() returns to waiting for a new 'C'.
 */
package quadetia;

import android.content.Context;

import java.io.IOException;

/**
 * The YMODEM-1K sender. The receiver's bytes come in through sendData(); every block goes out
 * through the listener's onPacket(), and the caller reports with finish() once it is written.
 * Block 0 names the file, the data blocks follow, then EOT and an empty block 0 end the batch.
 */
public class QuadetiaConstants {
    /**
     * Data size of the blocks marked STX; a public switch that any class can change.
     */
    public static int packetSize = 1024;
    /**
     * When false, a file starts with a 32-byte header that is dropped and not sent.
     */
    public static boolean noHeader = false;

    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte CAN = 0x18;
    private static final byte CRC_REQUEST = 0x43;

    private enum Step {
        waitStart, waitHeaderAck, waitDataStart, sendingData, waitEotAck, waitEndStart, waitEndAck, stopped
    }

    private final Context context;
    private final String filePath;
    private final String fileName;
    private final String targetDir;
    private final TransferListener listener;

    /**
     * Only handle(), abort(), stop() and the reader callbacks change it, always while holding the
     * object's lock.
     */
    private Step step = Step.waitStart;
    private FileReadThread readThread;
    /**
     * The block a NAK resends; it stays null until the header has gone out, so an earlier NAK does
     * nothing.
     */
    private byte[] lastPacket;
    /**
     * Bytes actually sent: the file's available bytes, less the 32-byte header unless noHeader is
     * set.
     */
    private int size;
    private int acknowledged;
    // Set when a NAK has made the last packet go out again, cleared by finish(): until then a
    // further NAK is not acted on, as the packet is already going out again.
    private boolean resending;

    /**
     * Calls the listener at once, so a Builder without setListener throws NullPointerException
     * here.
     */
    private QuadetiaConstants(Builder builder) {
        context = builder.context;
        filePath = builder.filePath;
        fileName = builder.fileName;
        targetDir = builder.targetDir;
        listener = builder.listener;
        listener.onMessage("waiting for the receiver");
    }

    /**
     * Bytes are handled in order, so one chunk may carry several replies, such as an ACK followed
     * by 'C'.
     */
    public synchronized void sendData(byte[] data) {
        for (byte b : data) {
            handle(b);
        }
    }

    public synchronized void finish() {
        resending = false;
    }

    /**
     * Unlike stop(), this leaves the sender able to start over: the next 'C' builds a new reader
     * and a new header.
     */
    public synchronized void abort() {
        cancelReading();
        step = Step.waitStart;
        resending = false;
        listener.onMessage("aborted, waiting for the receiver");
    }

    public synchronized void stop() {
        cancelReading();
        step = Step.stopped;
    }

    private void handle(byte b) {
        if (step == Step.stopped) {
            return;
        }
        // CAN is acted on in every step, even in the middle of a block.
        if (b == CAN) {
            stop();
            listener.onError("canceled by the receiver");
            return;
        }
        if (b == NAK) {
            // NAK is ignored before the first packet and in the three steps that wait for 'C',
            // where no packet is waiting for a reply.
            if (!resending && lastPacket != null && step != Step.waitStart && step != Step.waitDataStart && step != Step.waitEndStart) {
                listener.onMessage("NAK, sending the block again");
                resending = true;
                listener.onPacket(lastPacket);
            }
            return;
        }
        try {
            switch (step) {
                case waitStart:
                    if (b == CRC_REQUEST) {
                        readThread = new FileReadThread(context, filePath, readListener);
                        // For example, 2032 bytes available with the header present give a size of
                        // 2000.
                        size = readThread.getAvailable() - (noHeader ? 0 : 32);
                        acknowledged = 0;
                        listener.onMessage("sending file header: " + fileName + " " + size);
                        // The step moves before send(), so a reply delivered during onPacket on
                        // this thread, which the reentrant lock allows, is read against the new
                        // step.
                        step = Step.waitHeaderAck;
                        send(PacketBuilder.buildFileHeader(fileName, size, null, targetDir));
                    }
                    break;
                case waitHeaderAck:
                    if (b == ACK) {
                        step = Step.waitDataStart;
                    }
                    break;
                case waitDataStart:
                    if (b == CRC_REQUEST) {
                        listener.onMessage("sending data");
                        step = Step.sendingData;
                        // Reading starts only on the receiver's second 'C', after the header's
                        // ACK.
                        readThread.start();
                    }
                    break;
                case sendingData:
                    if (b == ACK) {
                        // Counted in packetSize steps and capped at size: for 2486 bytes and a
                        // packetSize of 1024, progress goes 1024, 2048, then 2486.
                        acknowledged = Math.min(acknowledged + packetSize, size);
                        listener.onProgress(acknowledged, size);
                        // Called once per ACK, which keeps the reader in step with the receiver's
                        // acknowledgments.
                        readThread.allowRead();
                    }
                    break;
                case waitEotAck:
                    if (b == ACK) {
                        step = Step.waitEndStart;
                    }
                    break;
                case waitEndStart:
                    if (b == CRC_REQUEST) {
                        listener.onMessage("ending the batch");
                        step = Step.waitEndAck;
                        send(PacketBuilder.buildEmptyPacket());
                    }
                    break;
                case waitEndAck:
                    if (b == ACK) {
                        listener.onMessage("transfer done");
                        step = Step.stopped;
                        listener.onReady();
                    }
                    break;
            }
        } catch (IOException e) {
            stop();
            listener.onError(e.toString());
        }
    }

    private void send(byte[] packet) {
        // A fresh packet replaces the one a NAK would resend and lets NAK handling act again.
        lastPacket = packet;
        resending = false;
        listener.onPacket(packet);
    }

    private void cancelReading() {
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
    }

    /**
     * Runs on the reader's thread, so it takes the same lock; the step check drops blocks, or an
     * end, that arrive after stop() or abort().
     */
    private final FileReadThread.ReadListener readListener = new FileReadThread.ReadListener() {
        @Override
        public void onData(byte[] buff) {
            synchronized (QuadetiaConstants.this) {
                if (step == Step.sendingData) {
                    send(buff);
                }
            }
        }

        @Override
        public void onEnd() {
            synchronized (QuadetiaConstants.this) {
                if (step == Step.sendingData) {
                    listener.onMessage("sending EOT");
                    step = Step.waitEotAck;
                    send(PacketBuilder.buildEot());
                }
            }
        }
    };

    public static class Builder {
        private Context context;
        private String filePath;
        private String fileName;
        /**
         * Empty unless set; it is passed into the header block.
         */
        private String targetDir = "";
        private TransferListener listener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        /**
         * Nothing resumes an interrupted transfer; the value is not used.
         */
        public Builder setResumable(boolean resumable) {
            return this;
        }

        public Builder setBlockSize(int blockSize) {
            // Writes the static packetSize, which changes the block size and the progress steps
            // for every sender, not just this one.
            packetSize = blockSize;
            return this;
        }

        public Builder setListener(TransferListener listener) {
            this.listener = listener;
            return this;
        }

        public QuadetiaConstants build() {
            return new QuadetiaConstants(this);
        }
    }
}
