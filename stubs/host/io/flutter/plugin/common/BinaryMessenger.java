// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: a plain class keeping the method
// call handlers by channel name. send is how the start and the tests play the Dart side.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    /**
     * Flutter's is an interface carrying encoded ByteBuffers; this stub calls the handlers
     * directly.
     */
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /**
     * Registers the handler for the channel, replacing any earlier one; null removes it.
     */
    public void setMethodCallHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Hands the call to the channel's handler, as a call from Dart would arrive. With no handler
     * the result is answered notImplemented.
     */
    public void send(@NonNull String channel, @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
