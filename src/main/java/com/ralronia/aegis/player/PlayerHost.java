/*
 * Declares how a screen component that hosts a player builds it: initialize reports a ready
 * VdoPlayer, a failure with its ErrorDescription, or teardown to its InitializationListener.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;

/** Holds a player on screen and makes it. */
public interface PlayerHost {
    void initialize(InitializationListener listener);

    interface InitializationListener {
        void onInitializationSuccess(PlayerHost playerHost, VdoPlayer vdoPlayer, boolean wasRestored);

        void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription);

        void onDeInitializationSuccess();
    }
}
