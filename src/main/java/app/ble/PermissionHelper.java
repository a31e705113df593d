/*
 * Decides which runtime permissions BLE work needs on the running Android version, reports which
 * of them are still denied, and asks the activity to grant them. The check uses the context and
 * the request uses the activity, so a request needs a live activity.
 */
package app.ble;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {
    private final Context context;
    private final Activity activity;

    public PermissionHelper(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    private boolean isPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_DENIED;
    }

    public String[] getRequiredPermissions() {
        // From Android 12 (API S) the Bluetooth scan and connect permissions are needed; older
        // versions need location plus the legacy Bluetooth permissions instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
            };
        } else {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH
            };
        }
    }
    /**
     * Returns the denied permissions in the listed order; an empty list means everything needed is
     * granted, which is what callers test.
     */
    public ArrayList<String> getMissingPermissions() {
        String[] requestedPermissions = getRequiredPermissions();

        ArrayList<String> missingPermissions = new ArrayList<>();

        for (String permission : requestedPermissions) {
            if (isPermissionDenied(permission)) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions;
    }


    public void requestPermissions(ArrayList<String> missingPermissions) {
        // The request is asynchronous and uses request code 24; the answer goes to the activity's
        // onRequestPermissionsResult, not back to this class.
        ActivityCompat.requestPermissions(
                this.activity,
                missingPermissions.toArray(new String[0]),
                24
        );
    }
}
