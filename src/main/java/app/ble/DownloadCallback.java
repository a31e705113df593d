/*
 * Callback that reports a download's success flag and message.
 */
package app.ble;

public interface DownloadCallback {
    void onFinished(boolean isSuccess, String message);
}
