package com.ralronia.flutter.vdoplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoExoPlayer;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.ui.view.FullScreenActionListener;

/**
 * Shows a player in a media3 PlayerView, with its controls only when the "showControls" argument
 * is true, and makes the player for its PlayerHost listener. The PlayerView sits in a frame of the
 * fragment's own, which keeps the aspect ratio that Dart gives.
 */
public class VdoFlutterPlayerUiFragment extends Fragment implements PlayerHost {
    private AspectRatioFrameLayout frame;
    private PlayerView playerView;
    private VdoExoPlayer player;
    private FullScreenActionListener fullscreenActionListener;
    private boolean fullscreen;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        playerView = new PlayerView(requireContext());
        playerView.setUseController(getArguments() != null && getArguments().getBoolean("showControls"));
        // setFullscreenButtonState calls this listener too: act only on a change.
        playerView.setFullscreenButtonClickListener(enter -> {
            if (enter != fullscreen) setFullscreen(enter);
        });
        if (player != null) playerView.setPlayer(player.getExoPlayer());
        frame = new AspectRatioFrameLayout(requireContext());
        frame.addView(playerView);
        return frame;
    }

    @Override
    public void initialize(InitializationListener listener) {
        boolean wasRestored = player != null;
        if (!wasRestored) player = new VdoExoPlayer(requireContext());
        if (playerView != null) playerView.setPlayer(player.getExoPlayer());
        listener.onInitializationSuccess(this, player, wasRestored);
    }

    public void setFullscreenActionListener(FullScreenActionListener listener) {
        fullscreenActionListener = listener;
    }

    public void setAspectRatio(float aspectRatio) {
        frame.setAspectRatio(aspectRatio);
    }

    /** One of AspectRatioFrameLayout's RESIZE_MODE_* values. */
    public void setResizeMode(int resizeMode) {
        playerView.setResizeMode(resizeMode);
    }

    public int getResizeMode() {
        return playerView.getResizeMode();
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void enterFullScreen() {
        setFullscreen(true);
    }

    public void exitFullScreen() {
        setFullscreen(false);
    }

    /** Back leaves fullscreen. */
    public void setBackPressCalled() {
        if (fullscreen) exitFullScreen();
    }

    private void setFullscreen(boolean enter) {
        fullscreen = enter;
        playerView.setFullscreenButtonState(enter);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                requireActivity().getWindow(), requireActivity().getWindow().getDecorView());
        if (enter) controller.hide(WindowInsetsCompat.Type.systemBars());
        else controller.show(WindowInsetsCompat.Type.systemBars());
        if (fullscreenActionListener != null) fullscreenActionListener.onFullscreenAction(enter);
    }

    /**
     * Playback pauses when the app leaves the screen, except in CONTINUE_PLAYBACK_ON_APP_EXIT; not
     * when the fragment is removed (dispose decides that, and has released the session by then).
     */
    @Override
    public void onStop() {
        super.onStop();
        if (player != null && !isRemoving() && VdoPlayerSetting.getSettings(requireContext()).playbackMode
                != VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT) {
            player.setPlayWhenReady(false);
        }
    }

    /** Releases the player only in DEFAULT; in the other modes it plays on after dispose. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null && VdoPlayerSetting.getSettings(requireContext()).playbackMode
                == VdoPlayerSetting.VdoPlaybackMode.DEFAULT) {
            player.release();
        }
        player = null;
    }
}
