/*
 * Static helpers for AES block encryption and decryption, for moving between bytes, integers and
 * hex text, and for the SHA-1 of a file as hex. The methods share no state and need no call order.
 * bytesToHex and hexToBytes both use two lowercase digits per byte, high nibble first, so each
 * reverses the other for even-length hex input. bytesToSpacedHex gives an uppercase,
 * space-separated form, which FileReadThread and PacketSender write to the log.
 */
package quadetia;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CipherHexUtils {

	/**
	 * 解密数据
	 * 
	 * @param encrypted
	 *            待解密数据
	 * @param skeyBytes
	 *            KEY
	 * @return 解密后的数据
	 */

	public static byte[] decrypt(byte[] encrypted, byte[] skeyBytes) {
		// Any failure, from a bad key length to input that is not a multiple of the 16-byte AES
		// block under NoPadding, is printed and becomes a null result rather than an exception, so
		// callers must check for null.
		try {

			SecretKeySpec skeySpec = new SecretKeySpec(skeyBytes, "AES");
			// ECB with NoPadding handles each 16-byte block on its own and adds or strips nothing,
			// so the output is as long as the input.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			try {
				return cipher.doFinal(encrypted);
			} catch (Exception e) {
				System.out.println(e.toString());

			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}

	/**
	 * Sets up the cipher as decrypt does, but every failure propagates as a checked exception; the
	 * key must be 16, 24 or 32 bytes and the input a whole number of 16-byte blocks.
	 */
	public static byte[] encrypt(byte[] input, byte[] keyBytes)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(input);
	}

	/**
	 * Throws on null or empty input. Each Integer keeps only its low 8 bits, so 255 gives "ff" and
	 * 256 gives "00"; a null element throws NullPointerException.
	 */
	public static String boxedBytesToHex(Integer[] byteArray) {
		if (byteArray == null || byteArray.length < 1)
			throw new IllegalArgumentException(
					"this byteArray must not be null or empty");

		byte[] data = new byte[byteArray.length];
		for (int i = 0; i < byteArray.length; i++) {
			data[i] = byteArray[i].byteValue();
		}

		return bytesToHex(data);
	}

	/**
	 * Pads only up to two digits, so 5 gives "05" and 300 gives "12c"; a negative value yields
	 * eight digits, so -1 gives "ffffffff".
	 */
	public static String intToHexByte(int value) {
		String ret = Integer.toHexString(value);
		return ret.length() == 1 ? "0" + ret : ret;
	}

	/**
	 * Throws NumberFormatException on non-hex text or on a value beyond int range; "1A" gives 26.
	 */
	public static int hexToInt(String hexString) {
		return Integer.parseInt(hexString, 16);
	}

	/**
	 * Masking with 0xff reads each byte as unsigned before formatting. Every byte, the last one
	 * included, is followed by a space, so {0x0A, 0xFF} gives "0A FF ".
	 */
	public static String bytesToSpacedHex(byte[] bb) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bb.length; i++) {
			String s = (Integer.toHexString(bb[i] & 0x000000ff));
			if (s.length() == 1) {
				s = "0" + s;
			}
			sb.append(s.toUpperCase() + " ");
		}

		return sb.toString();
	}

	/**
	 * ** Calculate SHA1 of a file stream.
	 *
	 * @param path
	 *            full path of the file name
	 * @return SHA1(Lower case) or "" if any problem
	 */
	public static String sha1OfFile(String path) {
		// Any failure, such as a missing file, is printed and reported as "".
		try {
			FileInputStream inputStream = new FileInputStream(path);
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[1024];
			int read = 0;
			// Reads up to 1024 bytes at a time and hashes only the count actually read.
			while ((read = inputStream.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, read);
			}
			inputStream.close();

			byte[] messageDigest = digest.digest();
			// Signum 1 reads the digest as unsigned; it is written as 40 hex digits, leading zeros
			// included.
			BigInteger number = new BigInteger(1, messageDigest);
			return String.format("%040x", number);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// Copies count bytes of source, beginning at start, into a new array.
	public static byte[] copyRange(byte[] source, int start, int count) {

		// Throws ArrayIndexOutOfBoundsException if start + count runs past the end of source, and
		// NegativeArraySizeException if count is negative.
		byte[] dest = new byte[count];
		for (int index = start; index < start + count; index++) {
			dest[index - start] = source[index];
		}
		return dest;
	}

	public static byte[] hexToBytes(final String hexString) {
		if (hexString == null && hexString.equals("")) {
			throw new IllegalArgumentException(
					"this hexString must not be empty");
		}
		// Lowercasing lets mixed-case input such as "0aFF" decode to {0x0a, 0xff}.
		String hex = hexString.toLowerCase();
		// Two hex characters make one byte, so an odd trailing character is ignored.
		final byte[] byteArray = new byte[hex.length() / 2];
		int k = 0;
		for (int i = 0; i < byteArray.length; i++) {// 因为是16进制，最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
			byte high = (byte) (Character.digit(hex.charAt(k), 16) & 0xff);
			byte low = (byte) (Character.digit(hex.charAt(k + 1), 16) & 0xff);
			byteArray[i] = (byte) (high << 4 | low);
			k += 2;
		}
		return byteArray;
	}

	/**
	 * Throws on null or empty input; {0x05, 0xab} gives "05ab".
	 */
	public static String bytesToHex(final byte[] byteArray) {
		if (byteArray == null || byteArray.length < 1)
			throw new IllegalArgumentException(
					"this byteArray must not be null or empty");

		final StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < byteArray.length; i++) {
			if ((byteArray[i] & 0xff) < 0x10)// 0~F前面补零
				hexString.append("0");
			hexString.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return hexString.toString().toLowerCase();
	}
}
