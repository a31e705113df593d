/*
 * Builds the framed packets sent to the device. Each packet is a three-byte header of block type,
 * index and the index's bitwise complement, then the data block, then a two-byte checksum written
 * big-endian. buildFileHeader fills the index-0 block with file metadata, and buildPacket frames
 * each data block.
 */
package quadetia;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class PacketBuilder {
    private static Checksum checksum = new Checksum();

    private static byte[] concat3(byte[] a, byte[] b, byte[] c) {
        int aLen = a.length;
        int bLen = b.length;
        int cLen = c.length;
        byte[] concat = new byte[aLen + bLen + cLen];
        System.arraycopy(a, 0, concat, 0, aLen);
        System.arraycopy(b, 0, concat, aLen, bLen);
        System.arraycopy(c, 0, concat, aLen + bLen, cLen);
        return concat;
    }

    /**
     * For index 1 the header is blockType, 0x01, 0xFE.
     */
    private static byte[] buildHeader(byte index, byte blockType) {
        final byte[] headerPart = new byte[]{blockType};
        final byte[] indexPart = new byte[]{index};
        final byte[] negatedIndex = new byte[]{(byte) ~index};
        return concat3(headerPart, indexPart, negatedIndex);
    }

    static byte[] buildPacket(byte[] buff, int length, byte index) throws IOException {
        // Type 2 marks a block of exactly packetSize bytes and type 1 any other length, such as
        // the 1024-byte file header when packetSize is not 1024.
        byte[] header = PacketBuilder.buildHeader(index, buff.length == QuadetiaConstants.packetSize ? (byte) 2 : (byte) 1);
        // Bytes from length to the end are overwritten with 26 in place, so the caller's array
        // changes and the checksum covers the padding.
        if (length < buff.length) {
            for (; length < buff.length; length++) {
                buff[length] = 26;
            }
        }
        // The checksum value is cut to 16 bits, and writeShort emits it high byte first.
        short crc16 = (short) checksum.calculate(buff);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeShort(crc16);
        dataOutputStream.close();
        byte[] crc16Buff = byteArrayOutputStream.toByteArray();
        return PacketBuilder.concat3(header, buff, crc16Buff);
    }

    static byte[] buildEmptyPacket() throws IOException {
        // Frames a 128-byte block of zeros at index 0, with no padding since length equals its
        // size.
        return PacketBuilder.buildPacket(new byte[128], 128, (byte) 0x0);
    }

    static byte[] buildFileHeader(String filename, int size, byte[] sha1, String targetDir) throws IOException {
        byte[] filenameBuff = filename.getBytes();
        byte[] zero = new byte[]{0};
        // The size goes in as decimal text, so 300 becomes the bytes "300".
        byte[] sizeBuff = ("" + size).getBytes();
        byte[] a = PacketBuilder.concat3(filenameBuff, zero, sizeBuff);
        byte[] b = null;
        // When sha1 is given, the target directory is left out; when it is null, targetDir must be
        // non-null.
        if(sha1 != null){
            b = PacketBuilder.concat3(a, zero, sha1);
        }else {
            byte[] targetDirBuff = targetDir.getBytes();
            b = PacketBuilder.concat3(a, zero, targetDirBuff);
        }
        // Pads with zeros or truncates to exactly 1024 bytes; "a.bin" with size 300 gives a.bin,
        // NUL, 300, NUL, then sha1 or targetDir, then zeros.
        byte[] c = Arrays.copyOf(b, 1024);
        return PacketBuilder.buildPacket(c, 1024, (byte) 0x0);
    }

    static InputStream openStream(Context context, String fileUri) throws IOException {
        return new StreamOpener().open(context, fileUri);
    }

    static byte[] emptyBytes() {
        return "".getBytes();
    }

    static byte[] buildEot() {
        return new byte[]{4};
    }
}
