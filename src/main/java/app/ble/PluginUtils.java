/*
 * Builds the maps sent to Dart and parses version replies. parseVersion is fed one reply at a
 * time, and its text is carried into the next call until a short part ends the version.
 */
package app.ble;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadetia.CipherHexUtils;

public class PluginUtils {
    /**
     * A version reply carries at most this many text bytes; a part that fills them is followed by
     * another.
     */
    private static final int VERSION_PART_LENGTH = 13;

    /**
     * The map sent to Dart on stateListener.
     */
    public static Map<String, Object> buildEvent(EventType event, ScanResult device, CommandType cmd, Object result, Map<String, Object> data) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", event.name());
        // A null device or command is sent as a null entry rather than being left out.
        map.put("device", device == null ? null : device.toMap());
        map.put("cmd", cmd == null ? null : cmd.name());
        map.put("result", result);
        map.put("data", data);
        return map;
    }

    public static File getFile(String path) {
        return new File(path);
    }

    public static byte[] slice(byte[] data, int start, int length) {
        return CipherHexUtils.copyRange(data, start, length);
    }

    /**
     * Appends the text of one version reply, [cmd hi][cmd lo][len][len bytes of text], to
     * previous. Returns [{"version": the text so far}, whether this part was the last].
     */
    public static List<Object> parseVersion(byte[] decData, String previous) {
        // The mask reads the length byte as 0 to 255 rather than as a signed value.
        int length = decData[2] & 0xFF;
        String text = new String(slice(decData, 3, length), StandardCharsets.US_ASCII);
        Map<String, Object> data = new HashMap<>();
        data.put("version", previous == null ? text : previous + text);
        List<Object> result = new ArrayList<>();
        result.add(data);
        // A full 13-byte part means more follows: a 13-byte part and then a 6-byte part give a
        // 19-character version, and the second call reports it as the last.
        result.add(length < VERSION_PART_LENGTH);
        return result;
    }
}
