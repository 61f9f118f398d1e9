// Stand-in for the Flutter engine's Android embedding: the engine is not served here, so this
// in-process version carries the plug-in's calls between native code and whoever plays the Dart side.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
