// Stand-in for androidx.core.app.ActivityCompat (androidx.core is not served here): only the member the plugin calls.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * Calls the activity at once, unlike AndroidX, which answers the request itself before Android
     * 6.0.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
