/*
 * Plays the receiving side of a YMODEM-1K transfer against QuadetiaConstants. Each test passes
 * reply bytes to sendData and takes the frames the sender emits from the listener's onPacket,
 * which fills a blocking queue. The firmware file starts with 32 bytes that are not sent, so only
 * the bytes from offset 32 on must arrive as data. The listener logs progress, ready and error
 * events in order. answer() pairs one reply with the next frame and then calls finish(), which
 * reports that frame as written.
 */
package quadetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Drives the YMODEM-1K sender byte by byte, as the receiver would. */
@RunWith(RobolectricTestRunner.class)
public class QuadetiaConstantsTest {
    /**
     * The control bytes a YMODEM receiver sends. C asks for CRC mode and starts each transfer.
     */
    private static final byte ACK = 6, NAK = 0x15, CAN = 0x18, C = 0x43;
    private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private final List<String> events = new ArrayList<>();
    /**
     * The whole file written for the current sender, the 32 leading bytes included, kept so that
     * the received data can be compared with it.
     */
    private byte[] file;
    private QuadetiaConstants sender;

    @Before
    public void setUp() throws Exception {
        sender = sender(1500);
    }

    /** A sender for a file of a 32-byte header and length bytes of data; null length for a missing file. */
    private QuadetiaConstants sender(Integer length) throws Exception {
        // The temp file always exists at first. Deleting it gives a path with no file for the
        // missing-file case.
        File path = File.createTempFile("firmware", ".bin");
        if (length == null) {
            path.delete();
        } else {
            file = new byte[32 + length];
            for (int i = 0; i < file.length; i++) {
                // 251 does not divide 1024, so no two blocks hold the same pattern. A repeated,
                // skipped or shifted block would make the final compare fail.
                file[i] = (byte) (i % 251);
            }
            Files.write(path.toPath(), file);
        }
        // A block size of 1024 gives 1029-byte frames: 3 header bytes, 1024 data bytes and 2 CRC
        // bytes.
        return new QuadetiaConstants.Builder().setFilePath(path.getPath()).setFileName("firmware.bin")
                .setTargetDir("").setResumable(false).setBlockSize(1024).setListener(new TransferListener() {
                    public void onReady() { events.add("ready"); }
                    public void onProgress(int current, int total) { events.add(current + "/" + total); }
                    public void onMessage(String message) { }
                    public void onError(String error) { events.add("error"); }
                    public void onComplete() { }
                    public void onPacket(byte[] packet) { packets.add(packet); }
                }).build();
    }

    /**
     * Waits up to 5 s for the frame the reply causes and returns null on timeout. It calls
     * finish() even then, so the sender can go on.
     */
    private byte[] answer(byte... bytes) throws InterruptedException {
        sender.sendData(bytes);
        byte[] packet = packets.poll(5, TimeUnit.SECONDS);
        sender.finish();
        return packet;
    }

    @Test
    public void sendsTheWholeBatchAndResendsANakOnce() throws Exception {
        byte[] header = answer(C);
        // The header names the file and gives 1500 as the size, which is the file length without
        // the 32 leading bytes.
        assertEquals("firmware.bin\0" + "1500", new String(header, 3, 17));
        // As in YMODEM, the receiver follows the header's ACK with a C, and only then do data
        // blocks flow.
        sender.sendData(new byte[]{ACK});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] block = answer(C);
        data.write(block, 3, 1024);
        // A NAK makes the block go out once more; a second one before it is written is not acted on.
        sender.sendData(new byte[]{NAK});
        sender.sendData(new byte[]{NAK});
        // Exactly one copy of the block comes back. The isEmpty check at the end shows that the
        // second NAK caused no further frame.
        assertArrayEquals(block, packets.poll(5, TimeUnit.SECONDS));
        sender.finish();
        // The ACK of block 1 brings block 2, which holds the remaining 1500 - 1024 = 476 bytes
        // followed by padding.
        block = answer(ACK);
        data.write(block, 3, 1024);
        // After the last data block is acknowledged the sender sends EOT. A NAK of that first EOT
        // makes it send EOT again.
        assertArrayEquals(new byte[]{4}, answer(ACK));
        assertArrayEquals(new byte[]{4}, answer(NAK));
        // ACK and C for the second EOT bring the empty block 0 that ends the batch.
        byte[] end = answer(ACK, C);
        assertEquals(133, end.length);
        assertEquals(0, end[1]);
        sender.sendData(new byte[]{ACK});

        // Progress counts file bytes and is capped at the size: 1024, then 1500 rather than 2048.
        // ready comes only after both progress events.
        assertEquals(Arrays.asList("1024/1500", "1500/1500", "ready"), events);
        // Comparing only the first 1500 received bytes drops the padding of the last block.
        assertArrayEquals(Arrays.copyOfRange(file, 32, file.length), Arrays.copyOf(data.toByteArray(), 1500));
        assertTrue(packets.isEmpty());
    }

    @Test
    public void moreThan256BlocksLoseNoData() throws Exception {
        // 260 blocks take the block count past the 256 values one byte can hold. All data must
        // still arrive once and in order.
        sender = sender(260 * 1024);
        answer(C);
        sender.sendData(new byte[]{ACK});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // 1029-byte frames are data blocks. The loop ends at the 1-byte EOT that answers the ACK
        // of the last block.
        for (byte[] block = answer(C); block.length > 1; block = answer(ACK)) {
            data.write(block, 3, 1024);
        }
        // 260 × 1024 fills every block exactly, so the whole stream is compared with no padding to
        // cut.
        assertArrayEquals(Arrays.copyOfRange(file, 32, file.length), data.toByteArray());
    }

    @Test
    public void cancelFromTheReceiverOrAMissingFileIsAnError() throws Exception {
        answer(C);
        // A CAN after the header ends the transfer with a single error. The ACK and C that follow
        // bring no new frame and no second error.
        sender.sendData(new byte[]{CAN});
        sender.sendData(new byte[]{ACK, C});
        assertEquals(Arrays.asList("error"), events);
        sender = sender(null);
        // With no file at the path, the first C gives an error and no frame.
        sender.sendData(new byte[]{C});
        assertEquals(Arrays.asList("error", "error"), events);
        assertTrue(packets.isEmpty());
    }
}
