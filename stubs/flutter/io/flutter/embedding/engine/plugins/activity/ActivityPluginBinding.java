// Stand-in for the Flutter engine's Android embedding: the engine is not served here, so this
// in-process version carries the plug-in's calls between native code and whoever plays the Dart side.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
