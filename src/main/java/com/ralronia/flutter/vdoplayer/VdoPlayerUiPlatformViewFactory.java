/*
 * Creates one player platform view per Flutter view id. Each view gets the shared messenger, the
 * creation arguments decoded by the standard codec, and the activity supplied through setActivity.
 */
package com.ralronia.flutter.vdoplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class VdoPlayerUiPlatformViewFactory extends PlatformViewFactory {
    @NonNull
    private final BinaryMessenger messenger;
    private Activity activity;

    public VdoPlayerUiPlatformViewFactory(BinaryMessenger messenger,View playerFragment) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    /**
     * setActivity must be called before create, because the view's constructor reads the
     * activity's base context.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        final Map<String, Object> creationArgs = (Map<String, Object>) args;
        return new VdoPlayerUiPlatformView(context, id, messenger, creationArgs,activity);
    }


    public void setActivity(Activity activity){
        this.activity =activity;
    }
}
