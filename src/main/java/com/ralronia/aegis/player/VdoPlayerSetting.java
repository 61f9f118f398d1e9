/*
 * Holds the maximum buffer length and the playback mode, built with Builder and stored in private
 * SharedPreferences under fixed keys. applySettings writes both values; getSettings reads them
 * back and falls back to DefaultLoadControl's maximum buffer and DEFAULT for keys never written.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.exoplayer.DefaultLoadControl;

/** Playback settings; applySettings saves them for the players that start after it. */
public class VdoPlayerSetting {
    public enum VdoPlaybackMode {
        DEFAULT, CONTINUE_PLAYBACK_ON_BACK_PRESS, CONTINUE_PLAYBACK_ON_APP_EXIT
    }

    private static final String PREFERENCES = "com.ralronia.aegis.player_settings";

    public final int maxBufferMs;
    public final VdoPlaybackMode playbackMode;

    private VdoPlayerSetting(int maxBufferMs, VdoPlaybackMode playbackMode) {
        this.maxBufferMs = maxBufferMs;
        this.playbackMode = playbackMode;
    }

    public void applySettings(Context context) {
        // apply() updates memory at once and writes to disk in the background, so a getSettings
        // call right after sees the new values.
        preferences(context).edit()
                .putInt("maxBufferMs", maxBufferMs)
                .putString("playbackMode", playbackMode.name())
                .apply();
    }

    /** The settings applied last, or the defaults. */
    public static VdoPlayerSetting getSettings(Context context) {
        SharedPreferences preferences = preferences(context);
        // The mode is stored by its enum name and read back with valueOf, so renaming a constant
        // changes which stored value it matches.
        return new VdoPlayerSetting(
                preferences.getInt("maxBufferMs", DefaultLoadControl.DEFAULT_MAX_BUFFER_MS),
                VdoPlaybackMode.valueOf(preferences.getString("playbackMode", VdoPlaybackMode.DEFAULT.name())));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static class Builder {
        /**
         * Unset fields keep the same defaults that getSettings falls back to.
         */
        private int maxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
        private VdoPlaybackMode playbackMode = VdoPlaybackMode.DEFAULT;

        public Builder setMaxBufferMs(int maxBufferMs) {
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public Builder setPlaybackBehavior(VdoPlaybackMode playbackMode) {
            this.playbackMode = playbackMode;
            return this;
        }

        public VdoPlayerSetting build() {
            return new VdoPlayerSetting(maxBufferMs, playbackMode);
        }
    }
}
