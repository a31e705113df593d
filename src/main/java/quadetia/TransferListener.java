/*
 * Callbacks that report readiness, progress, messages, errors and completion of a transfer.
 */
package quadetia;

public interface TransferListener {

    void onReady();

    void onProgress(int percent, int total);

    void onMessage(String message);

    void onError(String error);

    void onComplete();

    void onPacket(byte[] packet);
}
