// Stand-in for the Flutter embedding (an engine that can't run here): only what KPass calls.
package io.flutter.embedding.android;

import android.os.Bundle;
import androidx.activity.ComponentActivity;
import io.flutter.embedding.engine.FlutterEngine;

/** Makes a FlutterEngine when created and hands it to configureFlutterEngine, as Flutter does. */
public class FlutterFragmentActivity extends ComponentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here, whereas Flutter's default registers the generated plugins.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    /** The Dart side's way in: its messenger reaches every channel the activity set up. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
