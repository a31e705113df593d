/*
 * Checks that PluginUtils.parseVersion builds a version text from 16-byte frames, where byte 2
 * gives how many text bytes follow. The earlier text is passed back in, and the boolean in the
 * answer says whether the text is complete.
 */
package app.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PluginUtilsTest {
    @Test
    public void aVersionIsAssembledFromItsParts() {
        byte[] first = {0x01, 0x04, 13, 'V', '1', '.', '2', '.', '3', '-', '2', '0', '2', '6', '-', '1'};
        byte[] last = {0x01, 0x04, 2, '2', 'b', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        List<Object> part = PluginUtils.parseVersion(first, null);
        assertEquals(Arrays.asList(Collections.singletonMap("version", "V1.2.3-2026-1"), false), part);
        // The first frame, with 13 text bytes, gave false. This one carries 2 bytes, adds "2b" to
        // the text passed in, and gives true.
        part = PluginUtils.parseVersion(last, "V1.2.3-2026-1");
        assertEquals(Arrays.asList(Collections.singletonMap("version", "V1.2.3-2026-12b"), true), part);
    }
}
