/*
 * Writes a VdoInitParams' otp and playbackInfo under the same keys that EmbedInfoToVdoInitParams
 * reads. A null params gives an empty map rather than failing.
 */
package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.HashMap;
import java.util.Map;

/** The embedInfo map that Dart knows a VdoInitParams by. */
public class VdoInitParamsToMap {
    public static Map<String, Object> convert(VdoInitParams params) {
        Map<String, Object> map = new HashMap<>();
        if (params != null) {
            map.put("otp", params.otp);
            map.put("playbackInfo", params.playbackInfo);
        }
        return map;
    }
}
