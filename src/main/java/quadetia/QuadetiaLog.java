package quadetia;

import android.util.Log;

public class QuadetiaLog {
	public static void logError(String logString) {
		// All errors go to the Android log under the tag "QUADETIA".
		Log.e("QUADETIA", logString);
	}
}
