/*
 * Embeds a video player in a Flutter platform view. The constructor builds a centered layout that
 * holds a frame whose id is derived from the view id. Once that frame is attached to a window, a
 * player fragment is placed in it. When the fragment's player host reports success, the player is
 * kept and this object subscribes to its playback events; without on-screen controls, it also sets
 * up a media session and audio focus handling. Dart drives the player through a per-view method
 * channel, and player callbacks return both as method invocations and as maps on a per-view event
 * channel. dispose stops the player depending on a stored playback mode, removes the fragment,
 * releases focus and the session, and detaches both channels.
 */
package com.ralronia.flutter.vdoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.ui.view.FullScreenActionListener;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One object serves as the view, the Dart method handler, the initialization listener, the
 * playback listener and the fullscreen listener, so every callback shares the fields below.
 */
class VdoPlayerUiPlatformView implements PlatformView,
        MethodChannel.MethodCallHandler,
        PlayerHost.InitializationListener,
        VdoPlayer.PlaybackEventListener,
        FullScreenActionListener {

    private static final String TAG = "VdoPlayerUiPlatformView";
    /**
     * Error code placed in the platform exception sent to Dart when the host activity is not a
     * FragmentActivity.
     */
    private static final int IMPLEMENTATION_ERROR = -101;
    /**
     * Resumes playback on focus gain and pauses on permanent loss; other focus changes match no
     * case and leave playback as it is.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    /**
     * Pending reply for a "load" call. It is answered and cleared in onLoaded, and a second load
     * before then replaces it.
     */
    private @Nullable
    MethodChannel.Result loadResult;
    /**
     * Set in onListen and cleared in onCancel, so every event emission checks it for null first.
     */
    private @Nullable
    EventChannel.EventSink playerEventSink;
    private final Context context;
    /**
     * Obtained once in the constructor and used for requesting and abandoning focus.
     */
    private final WeakReference<AudioManager> audioManager;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    @NonNull
    private final LinearLayout linearLayout;
    /**
     * Created in the constructor and set to null in dispose; method calls that touch it check for
     * null.
     */
    public VdoFlutterPlayerUiFragment playerFragment;
    /**
     * Id of the frame the fragment is placed into, used by replace() to locate the container.
     */
    public final int containerId;
    /**
     * Stays null until onInitializationSuccess, and onMethodCall does nothing while it is null.
     */
    private VdoPlayer vdoPlayer;
    private final Activity activity;
    /**
     * When true, no media session is created and audio focus is neither requested nor abandoned.
     */
    private final boolean showControls;
    private MediaSessionCompat mSession;
    private final double aspectRatio;
    private final int id;
    /**
     * Added to the view id to form the container id, so view id 2 gives container id 32.
     */
    private static int FRAME_LAYOUT_OFFSET = 30;
    /**
     * Actions mask given to the first playback state; later updates copy whatever mask the session
     * already reports.
     */
    public static final long MEDIA_ACTIONS_PLAY_PAUSE = 518L;

    /**
     * Forwards each picture-in-picture change to Dart as a boolean. It is registered in
     * initializePlayerFragment and removed in dispose.
     */
    public Consumer<PictureInPictureModeChangedInfo> pipModeListener = (info) -> {
        if (methodChannel != null) {
            methodChannel.invokeMethod(
                    "onPictureInPictureModeChanged", info.isInPictureInPictureMode());
        }
    };

    /**
     * The creation map may be null, which gives no controls and a 16:9 ratio; activity is
     * dereferenced here for the audio service, so it must be set.
     */
    public VdoPlayerUiPlatformView(Context context, int id, BinaryMessenger messenger, Map map,Activity activity) {
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (vdoPlayer != null) {
                            vdoPlayer.setPlayWhenReady(true);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (vdoPlayer != null) {
                            vdoPlayer.setPlayWhenReady(false);
                        }
                        break;
                }
            }
        };
        this.activity = activity;
        this.context = context;
        this.id = id;
        // A present showControls entry must be a Boolean, or the cast throws.
        boolean showControls = false;
        if (map != null && map.containsKey("showControls")) {
            showControls = (boolean) map.get("showControls");
        }
        this.showControls = showControls;
        // A present aspectRatio must arrive as a Double; the default 16/9 is computed as a float
        // (about 1.778) and widened.
        this.aspectRatio = map != null && map.containsKey("aspectRatio") ? (double) map.get("aspectRatio") : 16f / 9f;

        linearLayout = new LinearLayout(context);
        linearLayout.setClickable(false);
        linearLayout.setGravity(Gravity.CENTER);
        // The fragment is only configured here; it is added to the activity once the frame reaches
        // a window, and the bundle tells it whether to show controls.
        playerFragment = new VdoFlutterPlayerUiFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("showControls", showControls);
        playerFragment.setArguments(bundle);


        // Keeps the display awake while this frame is on screen.
        View frameLayout = new FrameLayout(context);
        frameLayout.setKeepScreenOn(true);
        // For example, view id 0 gives container id 30.
        containerId = FRAME_LAYOUT_OFFSET + id;
        frameLayout.setId(containerId);
        linearLayout.addView(frameLayout);
        // The fragment transaction needs its container in the window hierarchy, so the fragment is
        // installed on attach. Every attach installs it again, and detach does nothing.
        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                initializePlayerFragment();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        };
        frameLayout.addOnAttachStateChangeListener(attachListener);

        // Channel names carry the view id so several players on one screen each get their own
        // traffic.
        methodChannel = new MethodChannel(messenger, "com.ralronia.flutter.vdoplayer_" + id);
        methodChannel.setMethodCallHandler(this);

        eventChannel =
                new EventChannel(messenger, "com.ralronia.flutter.vdoplayer.events_" + id);
        eventChannel.setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object o, EventChannel.EventSink sink) {
                        VdoPlayerUiPlatformView.this.playerEventSink = sink;
                    }

                    @Override
                    public void onCancel(Object o) {
                        VdoPlayerUiPlatformView.this.playerEventSink = null;
                    }
                });
        // Looked up through the activity's base context rather than the view's context.
        AudioManager audioManager = (AudioManager) activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        this.audioManager = new WeakReference<>(audioManager);
    }


    @Override
    public void onLoading(VdoInitParams embedInfo) {
        Log.i(TAG, "onLoading");
        // Each lifecycle callback sends its init params to Dart as a map.
        methodChannel.invokeMethod("onLoading", VdoInitParamsToMap.convert(embedInfo));
    }

    @Override
    public void onLoaded(VdoInitParams embedInfo) {
        Log.i(TAG, "onLoaded");
        methodChannel.invokeMethod("onLoaded", VdoInitParamsToMap.convert(embedInfo));
        // Answers the pending load with the current media, and only once, because the reply is
        // cleared right after.
        if (this.loadResult != null
                && this.vdoPlayer != null) {
            loadResult.success(MessageUtils.loadResultMap(vdoPlayer.getCurrentMedia()));
            this.loadResult = null;
        }
        // Pushes the current track lists at load time, so listeners get them without waiting for a
        // track change.
        if (playerEventSink != null && this.vdoPlayer != null) {
            Track[] availableTracks = this.vdoPlayer.getAvailableTracks();
            Track[] selectedTracks = this.vdoPlayer.getSelectedTracks();
            Map<String, Object> message = new HashMap<>();
            message.put("name", "onTracksChanged");
            message.put("available", MessageUtils.trackMapList(availableTracks));
            message.put("selected", MessageUtils.trackMapList(selectedTracks));
            playerEventSink.success(message);
        }
    }

    @Override
    public void onMediaEnded(VdoInitParams embedInfo) {
        Log.i(TAG, "onMediaEnded");
        methodChannel.invokeMethod("onMediaEnded", VdoInitParamsToMap.convert(embedInfo));
        // Sent both as a method call and as a stream event named onMediaEnded.
        if (playerEventSink != null) {
            Map<String, Object> message = new HashMap<>();
            message.put("name", "onMediaEnded");
            playerEventSink.success(message);
        }
    }

    /**
     * The method call carries the init params and the error, while the stream event carries only
     * the error.
     */
    @Override
    public void onError(VdoInitParams embedInfo, ErrorDescription errorDescription) {
        Map<String, Object> message = new HashMap<>();
        message.put("embedInfo", VdoInitParamsToMap.convert(embedInfo));
        message.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
        methodChannel.invokeMethod("onError", message);
        if (playerEventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onError");
            event.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
            playerEventSink.success(event);
        }
    }

    /**
     * Load errors use the event name "onError" on the stream, just like playback errors; only the
     * method channel tells the two apart as "onLoadError".
     */
    @Override
    public void onLoadError(VdoInitParams embedInfo, ErrorDescription errorDescription) {
        Log.e(TAG, "onLoadError " + errorDescription);
        Map<String, Object> message = new HashMap<>();
        message.put("embedInfo", VdoInitParamsToMap.convert(embedInfo));
        message.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
        methodChannel.invokeMethod("onLoadError", message);
        if (playerEventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onError");
            event.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
            playerEventSink.success(event);
        }
    }

    @Override
    public boolean onFullscreenAction(boolean enterFullscreen) {
        // Only notifies Dart of the requested direction and returns false.
        methodChannel.invokeMethod("onFullscreenAction", enterFullscreen);
        return false;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Each state change is streamed with a readable state name from MessageUtils.
        if (playerEventSink != null) {
            Map<String, Object> message = new HashMap<>();
            message.put("name", "onPlayerStateChanged");
            message.put("playWhenReady", playWhenReady);
            message.put("playbackState", MessageUtils.playerStateName(playbackState));
            playerEventSink.success(message);
        }
        // Buffering with playWhenReady true counts as playing, while idle or ended count as paused
        // whatever playWhenReady is; for example, ended with playWhenReady true maps to paused.
        boolean playing = playbackState != Player.STATE_IDLE &&
                playbackState != Player.STATE_ENDED && playWhenReady;
        // The media session exists only when showControls is false (see onInitializationSuccess)
        // and until dispose releases it, so only then is it updated.
        if (vdoPlayer != null && mSession != null) {
            updatePlaybackState(
                    (playing
                            ?
                            PlaybackStateCompat.STATE_PLAYING
                            :
                            PlaybackStateCompat.STATE_PAUSED),
                    vdoPlayer.getCurrentTime(),
                    vdoPlayer.getPlaybackSpeed());
        }
        // Focus is requested each time playback runs, but it is given up only when playback ends
        // (STATE_ENDED). A plain pause keeps focus.
        if (!showControls) {
            if (!playing) {
                if (playbackState == Player.STATE_ENDED) {
                    this.audioManager.get().abandonAudioFocus(audioFocusChangeListener);
                }
            } else {
                if (!requestAudioFocus(audioManager.get())) {
                    Log.i(TAG, "Audio focus not granted");
                }
            }
        }
    }

    @Override
    public void onProgress(long millis) {

        // Each progress tick is forwarded to Dart as a position in milliseconds.
        methodChannel.invokeMethod("onProgress", millis);
    }

    @Override
    public void onBufferUpdate(long bufferedTime) {
        methodChannel.invokeMethod("onBufferUpdate", bufferedTime);

    }

    @Override
    public void onSeekTo(long seekTime) {
        methodChannel.invokeMethod("onSeekTo", seekTime);
    }

    @Override
    public void onPlaybackSpeedChanged(float playbackSpeed) {
        // Speed and track changes go only to the event stream, not the method channel.
        if (playerEventSink != null) {
            Map<String, Object> message = new HashMap<>();
            message.put("name", "onPlaybackSpeedChanged");
            message.put("value", playbackSpeed);
            playerEventSink.success(message);
        }
    }

    @Override
    public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
        if (playerEventSink != null) {
            Map<String, Object> message = new HashMap<>();
            message.put("name", "onTracksChanged");
            message.put("available", MessageUtils.trackMapList(availableTracks));
            message.put("selected", MessageUtils.trackMapList(selectedTracks));
            playerEventSink.success(message);
        }
    }

    /**
     * Any method call has an effect only after this runs. Dart is told the view id, and the media
     * session is created only without on-screen controls.
     */
    @Override
    public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer vdoPlayer, boolean wasRestored) {
        this.vdoPlayer = vdoPlayer;
        this.vdoPlayer.addPlaybackEventListener(this);
        methodChannel.invokeMethod("onPlatformPlayerCreated", this.id);
        if (!showControls) initializeMediaSession();
    }

    /**
     * Initialization failure, deinitialization, timeline and metadata callbacks are accepted but
     * do nothing here.
     */
    @Override
    public void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription) {

    }

    @Override
    public void onDeInitializationSuccess() {

    }


    @Override
    public void onTimelineChanged(@Nullable VdoTimeLine timeline, int reason) {

    }

    @Override
    public void onMetaDataLoaded(PlayerOption option) {

    }

    private void initializeMediaSession() {
        // Create a MediaSessionCompat, releasing the one from an earlier initialization
        if (mSession != null) mSession.release();
        mSession = new MediaSessionCompat(activity, "VdoPlayerUiPlatformView");
        // The session state is derived with the same playing rule used in onPlayerStateChanged.
        int state;
        // Enable callbacks from MediaButtons and TransportControls
        mSession.setActive(true);

        // Set an initial PlaybackState with ACTION_PLAY, so media buttons can start the player
        state =
                this.vdoPlayer != null
                        && this.vdoPlayer.getPlaybackState() != Player.STATE_IDLE
                        && this.vdoPlayer.getPlaybackState() != Player.STATE_ENDED
                        && this.vdoPlayer.getPlayWhenReady()
                        ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_PAUSED;
        // Makes this session's controller the activity's media controller, so media keys reach the
        // callback below.
        MediaControllerCompat.setMediaController(activity, mSession.getController());
        // Empty metadata is set, so the session carries no title or artwork.
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
        mSession.setMetadata(metadata);

        // The callback keeps the player present at this moment, so a session created earlier than
        // the player would hold null.
        MediaSessionCallback sessionCallback = new MediaSessionCallback(this.vdoPlayer);
        mSession.setCallback(sessionCallback);
        if (this.vdoPlayer != null && !showControls) {
            // Seeds the action mask that the three-argument updatePlaybackState later reads back.
            updatePlaybackState(
                    state,
                    VdoPlayerUiPlatformView.MEDIA_ACTIONS_PLAY_PAUSE,
                    this.vdoPlayer.getCurrentTime(),
                    this.vdoPlayer.getPlaybackSpeed());
        }
    }

    /**
     * Keeps the session's current action mask and changes only the state, position and speed; it
     * relies on a state having been set at initialization.
     */
    private void updatePlaybackState(int state, long position, float currentSpeed) {
        updatePlaybackState(state, mSession.getController().getPlaybackState().getActions(), position, currentSpeed);
    }

    /**
     * Builds a complete new state each time instead of editing the previous one.
     */
    private void updatePlaybackState(int state, long actions, long position, float playbackSpeed) {
        PlaybackStateCompat.Builder playbackStateBuilder =
                new PlaybackStateCompat.Builder()
                        .setActions(actions)
                        .setState(state, position, playbackSpeed);
        mSession.setPlaybackState(playbackStateBuilder.build());
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Calls that arrive before onInitializationSuccess stop here.
        if (vdoPlayer == null) {
            return;
        }
        switch (call.method) {
            // The reply is held until onLoaded. With restore true, no new load is started and the
            // reply waits for the player's next onLoaded.
            case "load":
                Map<String, Object> embedInfoMap;
                boolean restore;
                //noinspection ConstantConditions
                embedInfoMap = (Map<String, Object>) call.argument("embedInfo");
                //noinspection ConstantConditions
                restore = (boolean) call.argument("restore");
                if (!restore) {
                    VdoInitParams vdoInitParams = new EmbedInfoToVdoInitParams(embedInfoMap).convert();
                    vdoPlayer.load(vdoInitParams);
                }
                this.loadResult = result;
                break;
            case "setPlayWhenReady":
                //noinspection ConstantConditions
                vdoPlayer.setPlayWhenReady((Boolean) call.arguments);
                result.success(null);
                break;
            // The argument must arrive as an Integer of milliseconds, because a Long would fail
            // the cast.
            case "seek":
                //noinspection ConstantConditions
                int position = (int) call.arguments;
                vdoPlayer.seekTo(position);
                result.success(null);
                break;
            // Replies without acting on the player.
            case "stop":
                result.success(null);
                break;
            case "getDuration":
                result.success(vdoPlayer.getDuration());
                break;
            // Negative times are clamped, so a reported -1 becomes 0.
            case "getPlaybackAndBufferedPositions":
                Map<String, Object> map = new HashMap<>();
                long actual = vdoPlayer.getCurrentTime();
                long buffered = vdoPlayer.getBufferedTime();
                map.put("position", actual < 0 ? 0 : actual);
                map.put("bufferedPosition", buffered < 0 ? 0 : buffered);
                result.success(map);
                break;
            // Unknown mode strings fall back to fit inside mapResizeMode.
            case "setResizeMode":
                if (playerFragment != null) {
                    //noinspection ConstantConditions
                    playerFragment.setResizeMode(mapResizeMode((String) call.arguments));
                }
                result.success(null);
                break;
            // Both kinds select a track by id through setTrack; an unknown id changes nothing but
            // still gets a success reply.
            case "setVideoTrack":
            case "setAudioTrack":
                //noinspection ConstantConditions
                setTrack((int) call.arguments);
                result.success(null);
                break;
            // Replies true when captions were disabled or a matching subtitle track was selected.
            case "setSubtitleLanguage":
                //noinspection ConstantConditions
                result.success(setSubtitleLanguage((String) call.arguments));
                break;
            case "setAdaptive":
                vdoPlayer.setSelectedTracks(Track.SET_ADAPTIVE);
                result.success(null);
                break;
            // The Dart double is narrowed to a float for the player.
            case "setPlaybackSpeed":
                //noinspection ConstantConditions
                double speed = (double) call.arguments;
                vdoPlayer.setPlaybackSpeed((float) speed);
                result.success(null);
                break;
            case "getPlaybackProperty":
                //noinspection ConstantConditions
                String playbackPropName = (String) call.arguments;
                Object playbackPropVal = vdoPlayer.getPlaybackProperty(playbackPropName);
                result.success(playbackPropVal);
                break;
            case "onBackPressed":
                if (playerFragment != null) {
                    playerFragment.setBackPressCalled();
                }
                result.success(null);
                break;
            // The reply is sent only when a fragment exists.
            case "enterFullScreen":
                if (playerFragment != null) {
                    playerFragment.enterFullScreen();
                    result.success(null);
                }
                break;
            case "exitFullScreen":
                if (playerFragment != null) {
                    playerFragment.exitFullScreen();
                    result.success(null);
                }
                break;
            case "getPlayWhenReady":
                result.success(vdoPlayer.getPlayWhenReady());
                break;
            // Replies without doing anything else.
            case "packUp":
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * For example, "ResizeMode.zoom" maps to ZOOM; "ResizeMode.fit" and any unrecognized string
     * map to FIT.
     */
    private int mapResizeMode(String modeString) {
        switch (modeString) {
            case "ResizeMode.fixedWidth":
                return AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
            case "ResizeMode.fixedHeight":
                return AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
            case "ResizeMode.fill":
                return AspectRatioFrameLayout.RESIZE_MODE_FILL;
            case "ResizeMode.zoom":
                return AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
            case "ResizeMode.fit":
            default:
                return AspectRatioFrameLayout.RESIZE_MODE_FIT;
        }
    }

    /**
     * Returns true only when the system grants permanent focus on the music stream; the same
     * listener handles later focus changes.
     */
    private boolean requestAudioFocus(AudioManager audioManager) {
        int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
    }

    /**
     * A null language disables captions and returns true. Otherwise the first text track with an
     * equal language is selected; for "en" with tracks [video, text fr, text en], the third is
     * chosen, and with no match it returns false.
     */
    private boolean setSubtitleLanguage(String language) {
        if (this.vdoPlayer == null) {
            return false;
        }
        if (language == null) {
            vdoPlayer.setSelectedTracks(Track.DISABLE_CAPTIONS);
            return true;
        }
        Track targetSubtitleTrack = null;
        for (Track track : this.vdoPlayer.getAvailableTracks()) {
            if (track.type == C.TRACK_TYPE_TEXT && language.equals(track.language)) {
                targetSubtitleTrack = track;
                break;
            }
        }
        if (targetSubtitleTrack != null) {
            vdoPlayer.setSelectedTracks(targetSubtitleTrack);
            return true;
        }
        return false;
    }

    /**
     * Selects the first available track whose id matches, in any category; no match leaves the
     * selection unchanged.
     */
    private void setTrack(int trackId) {
        if (this.vdoPlayer != null) {
            Track trackToSelect = null;
            for (Track track : vdoPlayer.getAvailableTracks()) {
                if (track.id == trackId) {
                    trackToSelect = track;
                    break;
                }
            }

            if (trackToSelect != null) {
                vdoPlayer.setSelectedTracks(trackToSelect);
            }
        }
    }

    @Override
    public void dispose() {
        // The player is stopped only when the stored playback mode resolves to DEFAULT, so other
        // modes keep the player going after the view is disposed.
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.ralronia.flutter.sharedprefs", Context.MODE_PRIVATE);
        String modeName = sharedPref.getString("vdoPlaybackMode", null);
        if (playerFragment != null) {
            if (vdoPlayer != null
                    && VdoPlayerSetting.VdoPlaybackMode.DEFAULT == RalroniaFlutterPlugin.getVdoPlaybackMode(modeName)) {
                vdoPlayer.stop();
            }
            // skip removing the fragment if the host holds no fragment manager or it is already
            // destroyed
            FragmentManager fm = this.activity instanceof FragmentActivity
                    ? ((FragmentActivity)this.activity).getSupportFragmentManager() : null;
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state; requireNonNull throws if the fragment is not found in the manager.
            if (fm != null && !fm.isDestroyed()) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Fragment retrieved = fm.findFragmentById(playerFragment.getId());
                Objects.requireNonNull(retrieved);
                fragmentTransaction.remove(retrieved).commitAllowingStateLoss();
            }
            // Clearing the fragment makes the later fragment checks skip it.
            playerFragment = null;
        }
        // Focus and session are released only in the no-controls mode that acquired them.
        if (this.audioManager != null && !showControls) {
            this.audioManager.get().abandonAudioFocus(audioFocusChangeListener);
        }
        if (mSession != null && !showControls) this.mSession.release();
        mSession = null;
        if (this.activity instanceof FragmentActivity) {
            ((FragmentActivity) this.activity).removeOnPictureInPictureModeChangedListener(this.pipModeListener);
        }
        // Detaching the handlers stops further Dart calls and event subscriptions for this view.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    /**
     * Tells Dart that fullscreen is off, but only while a fragment exists.
     */
    public void notifyFullscreenExited() {
        if (playerFragment != null) {
            methodChannel.invokeMethod("onFullscreenAction", false);
        }
    }

    @NonNull
    @Override
    public View getView() {
        return linearLayout;
    }

    /**
     * commitNow attaches the fragment synchronously, so it is ready when initialize and the
     * setters run on it. Initialization success arrives later through onInitializationSuccess.
     */
    private void initializePlayerFragment() {
        if (this.activity instanceof FragmentActivity) {
            ((FragmentActivity) this.activity).getSupportFragmentManager().beginTransaction()
                    .replace(containerId, playerFragment, "VdoPlayerUIFragment").commitNow();
            // Dart is told that fullscreen is off each time the fragment is reinstalled.
            notifyFullscreenExited();
            playerFragment.initialize(this);
            playerFragment.setFullscreenActionListener(this);
            playerFragment.setAspectRatio((float) aspectRatio);
            // A later attach registers it again, so the one from an earlier attach goes first.
            ((FragmentActivity) this.activity).removeOnPictureInPictureModeChangedListener(pipModeListener);
            ((FragmentActivity) this.activity).addOnPictureInPictureModeChangedListener(pipModeListener);
            return;
        }
        // If the activity is not a FragmentActivity, the fragment cannot be hosted, and Dart gets
        // an onPlatformException explaining the required base class.
        String baseClassSimpleName;
        try {
            // Resolves the class by its own name to read its simple name, with a literal fallback
            // if the lookup fails.
            Class<?> baseClass = Class.forName(FlutterFragmentActivity.class.getName());
            baseClassSimpleName = baseClass.getSimpleName();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            baseClassSimpleName = "FlutterFragmentActivity";
        }
        String msg = this.activity.getClass().getSimpleName()
                + " is not a subclass of " + baseClassSimpleName
                + ", try extending from " + baseClassSimpleName
                + " instead";
        Log.e(TAG, msg);
        ErrorDescription errorDescription = new ErrorDescription(
                IMPLEMENTATION_ERROR, msg, -1
        );
        Map<String, Object> message = new HashMap<>();
        message.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
        methodChannel.invokeMethod("onPlatformException", message);
    }

    /**
     * Maps session play and pause commands to playWhenReady on the player it was built with; skip
     * next and skip previous only call the base class.
     */
    public static class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final VdoPlayer player;

        public MediaSessionCallback(VdoPlayer player) {
            super();
            this.player = player;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            super.onPause();
            player.setPlayWhenReady(false);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
        }
    }
}
