package com.ralronia.aegis.ui.view;

public interface FullScreenActionListener {
    /** The user asked to enter (true) or leave (false) fullscreen. */
    boolean onFullscreenAction(boolean enterFullscreen);
}
