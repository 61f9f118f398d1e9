/*
 * Reads the otp and playbackInfo strings of a Dart embedInfo map into a VdoInitParams. A missing
 * key gives null for that field, and a value that is not a String fails the cast.
 */
package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.Map;

/** The VdoInitParams of an embedInfo map from Dart. */
public class EmbedInfoToVdoInitParams {
    private final Map<String, Object> embedInfo;

    public EmbedInfoToVdoInitParams(Map<String, Object> embedInfo) {
        this.embedInfo = embedInfo;
    }

    public VdoInitParams convert() {
        return new VdoInitParams((String) embedInfo.get("otp"), (String) embedInfo.get("playbackInfo"));
    }
}
