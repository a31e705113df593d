// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (not served here): the engine's end of the
// channels, which the host implements. The real engine encodes messages to bytes; this one passes the objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter's messenger registers a BinaryMessageHandler here and sends ByteBuffer messages.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
