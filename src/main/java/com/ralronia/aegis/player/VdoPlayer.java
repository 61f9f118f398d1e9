package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;

/** Plays videos of the video host. Playback states are media3's Player.STATE_* values. */
public interface VdoPlayer {
    void load(VdoInitParams params);

    void addPlaybackEventListener(PlaybackEventListener listener);

    /** The media that was loaded last, or null before its metadata came. */
    PlayerOption getCurrentMedia();

    Track[] getAvailableTracks();

    Track[] getSelectedTracks();

    /** Selects a track of getAvailableTracks, Track.SET_ADAPTIVE or Track.DISABLE_CAPTIONS. */
    void setSelectedTracks(Track track);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    long getCurrentTime();

    long getBufferedTime();

    long getDuration();

    void setPlaybackSpeed(float speed);

    float getPlaybackSpeed();

    /** One of the player's own playback values by name, or null for an unknown name. */
    Object getPlaybackProperty(String name);

    void stop();

    interface PlaybackEventListener {
        void onLoading(VdoInitParams vdoInitParams);

        void onLoaded(VdoInitParams vdoInitParams);

        void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription);

        void onMetaDataLoaded(PlayerOption playerOption);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onProgress(long millis);

        void onBufferUpdate(long bufferTime);

        void onSeekTo(long millis);

        void onPlaybackSpeedChanged(float speed);

        void onTracksChanged(Track[] availableTracks, Track[] selectedTracks);

        void onTimelineChanged(VdoTimeLine timeline, int reason);

        void onMediaEnded(VdoInitParams vdoInitParams);

        void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription);
    }
}
