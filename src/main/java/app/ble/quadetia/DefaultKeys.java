package app.ble.quadetia;

/**
 * The AES-128 key used until connectTo sets skey.
 */
public class DefaultKeys {
    // The device maker's default key is not in these sources: 16 zero bytes stand in for it.
    public static byte[] defaultKey = new byte[16];
}
