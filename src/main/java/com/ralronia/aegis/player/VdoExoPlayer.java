/*
 * Plays a video by first fetching its options with the OTP and playback info, then giving
 * ExoPlayer an HLS media item whose data is read through the pre-cache's cache. load resets the
 * load state; the options callback then publishes the metadata, sets the item and starts playback.
 * Player.Listener callbacks turn ExoPlayer events into PlaybackEventListener calls. Track ids are
 * positions in one flat list over the video, audio and text groups, and the track getters and
 * setSelectedTracks walk that list the same way. While playing, a main-thread runnable reports
 * position and buffer every second; release stops it and frees the player.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.ralronia.aegis.core.numeric.PlayerUtils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.player.cache.Config;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VdoPlayer on media3's ExoPlayer. It asks the video host for the media and plays its HLS
 * manifest through the pre-cache; each MediaItem carries the VdoInitParams it was loaded with.
 */
public class VdoExoPlayer implements VdoPlayer, Player.Listener {
    private static final long PROGRESS_INTERVAL_MS = 1000;

    private final ExoPlayer player;
    private final OptionsDownloader optionsDownloader;
    private final int maxBufferMs;
    private final List<PlaybackEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each tick reports to every listener and then posts itself again, so it runs until
     * onIsPlayingChanged or release removes it from the handler.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            for (PlaybackEventListener listener : listeners) {
                listener.onProgress(player.getCurrentPosition());
                listener.onBufferUpdate(player.getBufferedPosition());
            }
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };
    /** The params of the load under way, until its media item plays. */
    private VdoInitParams loadingParams;
    private PlayerOption currentMedia;
    /**
     * Makes onLoaded fire once per load: load clears it and the first STATE_READY sets it.
     */
    private boolean loaded;

    public VdoExoPlayer(Context context) {
        maxBufferMs = VdoPlayerSetting.getSettings(context).maxBufferMs;
        // DefaultLoadControl rejects a minimum buffer above the maximum, or a playback threshold
        // above the minimum, so both are clamped. For example, maxBufferMs 3000 gives a minimum of
        // 3000, a playback start of 2500 and an after-rebuffer start of 3000.
        int minBufferMs = Math.min(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, maxBufferMs);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs,
                        Math.min(DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, minBufferMs),
                        Math.min(DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS, minBufferMs))
                .build();
        // Media is read through the pre-cache's CacheDataSource, so segments already cached are
        // served from disk and new ones are stored as they load.
        player = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        VdoPreCacheManager.getInstance(context, new Config()).getDataSourceFactory()))
                .build();
        player.addListener(this);
        optionsDownloader = new OptionsDownloader(context);
    }

    /** The ExoPlayer that a PlayerView shows. */
    public ExoPlayer getExoPlayer() {
        return player;
    }

    @Override
    public void load(VdoInitParams params) {
        // Set before the request so that params() has an answer before any media item exists.
        loadingParams = params;
        loaded = false;
        for (PlaybackEventListener listener : listeners) listener.onLoading(params);
        optionsDownloader.cancel();
        optionsDownloader.downloadOptionsWithOtp(params.otp, params.playbackInfo, null, new OptionsDownloader.Callback() {
            @Override
            public void onOptionsReceived(@NonNull DownloadOptions options) {
                currentMedia = new PlayerOption(options.mediaId, options.title, options.duration);
                for (PlaybackEventListener listener : listeners) listener.onMetaDataLoaded(currentMedia);
                Bundle extras = new Bundle();
                // The params are stored in the item's metadata extras, so events for this item
                // later report these params even after a newer load has replaced loadingParams.
                extras.putString("vdoInitParams", PlayerUtils.encodeParams(params));
                player.setMediaItem(new MediaItem.Builder()
                        .setUri(options.manifestUrl)
                        .setMediaId(options.mediaId)
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .setMediaMetadata(new MediaMetadata.Builder().setTitle(options.title).setExtras(extras).build())
                        .build());
                // Preparing with playWhenReady true starts playback as soon as enough is buffered.
                player.prepare();
                player.setPlayWhenReady(true);
            }

            @Override
            public void onOptionsNotReceived(@NonNull ErrorDescription errorDescription) {
                // On failure the player is neither given an item nor prepared; listeners learn of
                // it only through onLoadError.
                for (PlaybackEventListener listener : listeners) listener.onLoadError(params, errorDescription);
            }
        });
    }

    /** The params kept in the media item that plays, else those of the load under way. */
    private VdoInitParams params() {
        // Prefers the params encoded in the current item; loadingParams is the fallback when no
        // item exists or its extras cannot be read.
        MediaItem item = player.getCurrentMediaItem();
        VdoInitParams params = item == null ? null : PlayerUtils.getParamsFromItem(item);
        return params != null ? params : loadingParams;
    }

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public PlayerOption getCurrentMedia() {
        return currentMedia;
    }

    @Override
    public Track[] getAvailableTracks() {
        return tracks(false);
    }

    @Override
    public Track[] getSelectedTracks() {
        return tracks(true);
    }

    /** The video, audio and text tracks, numbered in the order of the player's track groups. */
    private Track[] tracks(boolean selectedOnly) {
        List<Track> tracks = new ArrayList<>();
        int id = 0;
        for (Tracks.Group group : trackGroups()) {
            for (int i = 0; i < group.length; i++, id++) {
                if (selectedOnly && !group.isTrackSelected(i)) continue;
                Format format = group.getTrackFormat(i);
                tracks.add(new Track(id, group.getType(), format.language, format.label, Math.max(format.bitrate, 0)));
            }
        }
        return tracks.toArray(new Track[0]);
    }

    /** The player's video, audio and text track groups, in its order. */
    private List<Tracks.Group> trackGroups() {
        List<Tracks.Group> groups = new ArrayList<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            int type = group.getType();
            if (type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO || type == C.TRACK_TYPE_TEXT) groups.add(group);
        }
        return groups;
    }

    @Override
    public void setSelectedTracks(Track track) {
        TrackSelectionParameters.Builder parameters = player.getTrackSelectionParameters().buildUpon();
        // The special tracks are matched by identity, not by id.
        if (track == Track.SET_ADAPTIVE) {
            // Only video overrides are cleared, so a chosen audio or text track stays in force.
            parameters.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
        } else if (track == Track.DISABLE_CAPTIONS) {
            // Turns off all text tracks; choosing a text track later enables the type again.
            parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        } else {
            int id = 0;
            for (Tracks.Group group : trackGroups()) {
                // Finds the group that holds the id by subtracting group lengths. For example,
                // with groups of 3 and 2, id 4 skips the first group (4 < 3 fails, offset becomes
                // 3) and selects track 1 of the second. An id past the last group changes nothing.
                if (track.id < id + group.length) {
                    parameters.setTrackTypeDisabled(group.getType(), false)
                            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), track.id - id));
                    break;
                }
                id += group.length;
            }
        }
        player.setTrackSelectionParameters(parameters.build());
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    @Override
    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    @Override
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public long getCurrentTime() {
        return player.getCurrentPosition();
    }

    @Override
    public long getBufferedTime() {
        return player.getBufferedPosition();
    }

    @Override
    public long getDuration() {
        // An unknown duration becomes -1, the value VdoTimeLine uses for an unknown duration.
        return player.getDuration() == C.TIME_UNSET ? -1 : player.getDuration();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        player.setPlaybackSpeed(speed);
    }

    @Override
    public float getPlaybackSpeed() {
        return player.getPlaybackParameters().speed;
    }

    @Override
    public Object getPlaybackProperty(String name) {
        // The value types differ by name: maxBufferMs is an Integer from the settings read at
        // construction, volume a Double, bufferedPercentage an Integer and totalBufferedDuration a
        // Long.
        switch (name) {
            case "maxBufferMs":
                return maxBufferMs;
            case "volume":
                return (double) player.getVolume();
            case "bufferedPercentage":
                return player.getBufferedPercentage();
            case "totalBufferedDuration":
                return player.getTotalBufferedDuration();
            default:
                return null;
        }
    }

    @Override
    public void stop() {
        player.stop();
    }

    public void release() {
        // The ticks are removed first so that none runs against a released player; the player
        // cannot be used after this.
        handler.removeCallbacks(progress);
        optionsDownloader.cancel();
        player.release();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        for (PlaybackEventListener listener : listeners) {
            // Every state change is reported together with the current playWhenReady.
            listener.onPlayerStateChanged(player.getPlayWhenReady(), playbackState);
        }
        // A later return to READY after a seek or rebuffer does not fire onLoaded again.
        if (playbackState == Player.STATE_READY && !loaded) {
            loaded = true;
            for (PlaybackEventListener listener : listeners) listener.onLoaded(params());
        } else if (playbackState == Player.STATE_ENDED) {
            for (PlaybackEventListener listener : listeners) listener.onMediaEnded(params());
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        for (PlaybackEventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, player.getPlaybackState());
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Removing before posting keeps at most one tick chain alive; the first tick runs at once,
        // then one every second.
        handler.removeCallbacks(progress);
        if (isPlaying) handler.post(progress);
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                        @NonNull Player.PositionInfo newPosition, int reason) {
        // Only seeks are reported; automatic jumps such as item transitions are ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            for (PlaybackEventListener listener : listeners) listener.onSeekTo(newPosition.positionMs);
        }
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
        for (PlaybackEventListener listener : listeners) listener.onPlaybackSpeedChanged(playbackParameters.speed);
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        // Both lists are rebuilt from the player's current tracks, so they use the same ids that
        // setSelectedTracks expects.
        Track[] available = getAvailableTracks();
        Track[] selected = getSelectedTracks();
        for (PlaybackEventListener listener : listeners) listener.onTracksChanged(available, selected);
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
        VdoTimeLine vdoTimeLine = new VdoTimeLine(getDuration());
        for (PlaybackEventListener listener : listeners) listener.onTimelineChanged(vdoTimeLine, reason);
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        // The HTTP status is taken from an invalid-response cause and is -1 for any other cause.
        int httpStatus = error.getCause() instanceof HttpDataSource.InvalidResponseCodeException
                ? ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode : -1;
        ErrorDescription errorDescription = new ErrorDescription(error.errorCode, error.getMessage(), httpStatus);
        for (PlaybackEventListener listener : listeners) listener.onError(params(), errorDescription);
    }
}
