// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: a named channel on a
// BinaryMessenger, with the handler and result interfaces of the real one.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Unlike Flutter's, there is no codec and no invokeMethod; it only registers handlers.
     */
    public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Registers the handler on the messenger under this channel's name; null removes it.
     */
    public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /**
     * Handles the calls arriving on a channel.
     */
    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    /**
     * The answer to one call; a handler gives exactly one of the three.
     */
    public interface Result {
        void success(@Nullable Object result);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void notImplemented();
    }
}
