/*
 * Relays Bluetooth adapter state broadcasts: onReceive reads EXTRA_STATE and calls the matching
 * method of the callback given to setCallback.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the adapter's ACTION_STATE_CHANGED broadcasts on to its callback.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    private BluetoothStateCallback callback;

    public interface BluetoothStateCallback {
        void onStateTurningOn();

        void onStateTurningOff();

        void onStateOn();

        void onStateOff();
    }

    public void setCallback(BluetoothStateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no callback set, every broadcast is dropped, so setCallback must come before any
        // state change that matters.
        if (callback == null) {
            return;
        }
        // A missing extra reads as ERROR; like any state outside these four cases, it calls
        // nothing.
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            case BluetoothAdapter.STATE_TURNING_ON:
                callback.onStateTurningOn();
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                callback.onStateTurningOff();
                break;
            case BluetoothAdapter.STATE_ON:
                callback.onStateOn();
                break;
            case BluetoothAdapter.STATE_OFF:
                callback.onStateOff();
                break;
        }
    }
}
