// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: no Dart runs here, the engine
// only carries the DartExecutor whose messenger the start and the tests use to play the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor;

    public FlutterEngine(@NonNull Context context) {
        // No native engine starts here, unlike Flutter.
        this.dartExecutor = new DartExecutor();
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
