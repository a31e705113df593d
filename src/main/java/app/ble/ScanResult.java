/*
 * Holds one scan hit and builds its map for Dart; setAddress also derives identifier, so
 * identifier is set only once it has been called.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * One device found by a scan. identifier is the address without colons, in upper case.
 */
public class ScanResult {
    public String name;
    public String address;
    public String identifier;
    public int rssi;
    public BluetoothDevice device;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
        // For example, "c4:7f:0e:12:34:56" becomes "C47F0E123456"; a null address throws
        // NullPointerException.
        this.identifier = address.replace(":", "").toUpperCase();
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * The device map sent to Dart.
     */
    public Map<String, Object> toMap() {
        // The BluetoothDevice is not put in the map.
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("address", address);
        map.put("identifier", identifier);
        map.put("rssi", rssi);
        return map;
    }
}
