/*
 * Unit checks for the parts the firmware transfer is built from: hex conversion and single-block
 * AES in CipherHexUtils with a fixed test key, Checksum against CRC-16/XMODEM, and the YMODEM
 * frames of PacketBuilder. The block test fixes the layout the sender depends on. That layout is a
 * start byte, a block number and its complement, the payload padded with 26, and a CRC over the
 * payload only.
 */
package quadetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PacketTest {
    private static final byte[] KEY = CipherHexUtils.hexToBytes("00112233445566778899aabbccddeeff");

    @Test
    public void hexGoesBothWaysAndAesRoundTrips() throws Exception {
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x1F}, CipherHexUtils.hexToBytes("0AfF1f"));
        assertEquals("0aff1f", CipherHexUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF, 0x1F}));
        assertEquals("0305", CipherHexUtils.boxedBytesToHex(new Integer[]{3, 5}));
        byte[] plain = CipherHexUtils.hexToBytes("080202030512345678000000000000ff");
        // A 16-byte plain block comes back as exactly 16 bytes, so no padding is added and decrypt
        // gives the input back unchanged.
        byte[] encrypted = CipherHexUtils.encrypt(plain, KEY);
        assertEquals(16, encrypted.length);
        assertArrayEquals(plain, CipherHexUtils.decrypt(encrypted, KEY));
    }

    @Test
    public void checksumIsCrc16Xmodem() {
        // 0x31C3 is the standard CRC-16/XMODEM check value for ASCII "123456789". Empty input
        // leaves the start value 0.
        assertEquals(0x31C3, new Checksum().calculate("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, new Checksum().calculate(new byte[0]));
    }

    @Test
    public void blocksCarryHeaderDataPaddingAndCrc() throws Exception {
        byte[] data = new byte[1024];
        data[0] = 42;
        // Only 1 of the 1024 bytes counts, so bytes 4 and 5 are the pad value 26 and not the zeros
        // in data. Block number 3 is followed by its complement 0xFC.
        byte[] block = PacketBuilder.buildPacket(data, 1, (byte) 3);
        assertEquals(1029, block.length);
        assertArrayEquals(new byte[]{2, 3, (byte) 0xFC, 42, 26, 26}, Arrays.copyOf(block, 6));
        // The CRC covers the 1024 payload bytes, not the 3 header bytes, and is stored high byte
        // first.
        long crc = new Checksum().calculate(Arrays.copyOfRange(block, 3, 1027));
        assertEquals(crc, (block[1027] & 0xFF) << 8 | (block[1028] & 0xFF));

        // The batch end is a 128-byte SOH block numbered 0 with complement 0xFF, so 128 + 5 = 133
        // bytes, and its payload starts with zeros.
        byte[] end = PacketBuilder.buildEmptyPacket();
        assertEquals(133, end.length);
        assertArrayEquals(new byte[]{1, 0, (byte) 0xFF, 0, 0}, Arrays.copyOf(end, 5));

        byte[] header = PacketBuilder.buildFileHeader("fw.bin", 2000, null, "");
        assertEquals(1029, header.length);
        // The header block holds the name, a NUL, the size in decimal, then more NULs, inside a
        // full 1029-byte frame.
        assertEquals("fw.bin\0" + "2000\0\0", new String(header, 3, 13, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{4}, PacketBuilder.buildEot());
    }
}
