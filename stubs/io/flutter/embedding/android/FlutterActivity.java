// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity: an Activity
// that creates a FlutterEngine on create, hands it to configureFlutterEngine, sets the initial route
// from getInitialRoute, and hands it to cleanUpFlutterEngine on destroy. Nothing is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        String route = getInitialRoute();
        flutterEngine.getNavigationChannel().setInitialRoute(route != null ? route : "/");
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
            flutterEngine = null;
        }
        super.onDestroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The route Flutter starts on: the intent's "route" extra, else null for "/". */
    public String getInitialRoute() {
        return getIntent() != null ? getIntent().getStringExtra("route") : null;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
