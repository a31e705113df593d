/*
 * Checks that BluetoothStateReceiver sends each Bluetooth adapter state in an ACTION_STATE_CHANGED
 * intent to the callback method for that state. Every callback adds its own string to a list. The
 * expected list has exactly four entries in the order sent, so no state may reach a second method
 * or be dropped.
 */
package app.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateReceiverTest {
    @Test
    public void eachStateReachesItsMethod() {
        List<String> calls = new ArrayList<>();
        BluetoothStateReceiver receiver = new BluetoothStateReceiver();
        receiver.setCallback(new BluetoothStateReceiver.BluetoothStateCallback() {
            public void onStateTurningOn() { calls.add("turningOn"); }
            public void onStateTurningOff() { calls.add("turningOff"); }
            public void onStateOn() { calls.add("on"); }
            public void onStateOff() { calls.add("off"); }
        });
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON,
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            // onReceive is called directly with the application context. No receiver has to be
            // registered, and the calls happen one after another on the test thread.
            receiver.onReceive(RuntimeEnvironment.getApplication(),
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        assertEquals(Arrays.asList("turningOn", "on", "turningOff", "off"), calls);
    }
}
