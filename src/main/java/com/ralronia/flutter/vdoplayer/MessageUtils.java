/*
 * Converts download options, download statuses, errors, loaded media and tracks into string-keyed
 * HashMaps for Dart, and turns one Dart map back into a DownloadRequest. Each call builds a new
 * map that holds whatever the source fields hold, nulls included. Nested tracks become a list of
 * maps. playerStateName turns a media3 playback state into the lowercase name that Dart receives.
 */
package com.ralronia.flutter.vdoplayer;

import androidx.media3.common.Player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The maps that native objects travel to and from Dart in. */
public class MessageUtils {
    /** The keys otp, token, mediaId, playbackInfo and customPlayerId are read back by "enqueue". */
    public static Map<String, Object> downloadOptionsMap(DownloadOptions options) {
        // availableTracks must be non-null, because trackMapList iterates over it directly.
        Map<String, Object> map = new HashMap<>();
        map.put("otp", options.otp);
        map.put("token", options.token);
        map.put("mediaId", options.mediaId);
        map.put("playbackInfo", options.playbackInfo);
        map.put("customPlayerId", options.customPlayerId);
        map.put("title", options.title);
        map.put("duration", options.duration);
        map.put("licenseExpiry", options.licenseExpiry);
        map.put("availableTracks", trackMapList(options.availableTracks));
        return map;
    }

    public static Map<String, Object> errorInfoMap(ErrorDescription errorDescription) {
        Map<String, Object> map = new HashMap<>();
        map.put("errorCode", errorDescription.errorCode);
        map.put("errorMsg", errorDescription.errorMsg);
        map.put("httpStatusCode", errorDescription.httpStatusCode);
        return map;
    }

    public static Map<String, Object> downloadStatusMap(DownloadStatus status) {
        Map<String, Object> map = new HashMap<>();
        map.put("mediaId", status.mediaId);
        map.put("status", status.status);
        // Dart reads the display title under the plain key title, which is the same key that
        // downloadOptionsMap uses.
        map.put("title", status.displayTitle);
        map.put("downloadPercent", status.downloadPercent);
        map.put("bytesDownloaded", status.bytesDownloaded);
        map.put("totalSizeBytes", status.totalSizeBytes);
        map.put("licenseExpiry", status.licenseExpiry);
        map.put("reason", status.reason);
        return map;
    }

    /** The request that the Dart map asks for: its selectedTrackIndices over these options. */
    @SuppressWarnings("unchecked")
    public static DownloadRequest downloadRequestFromMap(DownloadOptions options, Map<String, Object> arguments) {
        // Expects arguments.downloadSelections.selectedTrackIndices. If the inner map or the list
        // is missing, this throws a NullPointerException. Each index is unboxed one at a time, so
        // a null entry throws too. Example: the list [0, 3, 5] becomes int[]{0, 3, 5} and is
        // passed with the options.
        Map<String, Object> selections = (Map<String, Object>) arguments.get("downloadSelections");
        List<Integer> indices = (List<Integer>) selections.get("selectedTrackIndices");
        int[] selected = new int[indices.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = indices.get(i);
        }
        return new DownloadRequest.Builder(new DownloadSelections(options, selected)).build();
    }

    public static Map<String, Object> loadResultMap(PlayerOption media) {
        Map<String, Object> map = new HashMap<>();
        // A null media gives an empty map rather than null, so the caller always returns a map.
        if (media != null) {
            map.put("mediaId", media.mediaId);
            map.put("title", media.title);
            map.put("duration", media.duration);
        }
        return map;
    }

    public static List<Map<String, Object>> trackMapList(Track[] tracks) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Keeps the array order, so position i in the returned list is tracks[i].
        for (Track track : tracks) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", track.id);
            map.put("type", track.type);
            map.put("language", track.language);
            map.put("label", track.label);
            map.put("bitrate", track.bitrate);
            list.add(map);
        }
        return list;
    }

    public static String playerStateName(int playbackState) {
        // Any int other than media3's four state constants maps to unknown instead of throwing.
        switch (playbackState) {
            case Player.STATE_IDLE:
                return "idle";
            case Player.STATE_BUFFERING:
                return "buffering";
            case Player.STATE_READY:
                return "ready";
            case Player.STATE_ENDED:
                return "ended";
            default:
                return "unknown";
        }
    }
}
