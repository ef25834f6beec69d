// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: the Flutter engine is a host
// that no registry serves. It keeps only what MainActivity and the start need.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Activity hosting a Flutter engine. onCreate makes the engine and hands it to
 * {@link #configureFlutterEngine(FlutterEngine)}; the ViewModelStore lives until onDestroy.
 */
public class FlutterActivity extends Activity implements ViewModelStoreOwner {

    private final ViewModelStore viewModelStore = new ViewModelStore();

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flutter also attaches a view and runs Dart here; this stub only builds the engine.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Called once from onCreate with the new engine; subclasses set up their channels here.
     */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /**
     * The engine made in onCreate, or null before it.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @Override
    protected void onDestroy() {
        viewModelStore.clear();
        super.onDestroy();
    }
}
