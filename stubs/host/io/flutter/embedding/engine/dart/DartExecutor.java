// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: it only holds the engine's
// BinaryMessenger.
package io.flutter.embedding.engine.dart;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {

    /**
     * In Flutter the executor is itself the messenger.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
