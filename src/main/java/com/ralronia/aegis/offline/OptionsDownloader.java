/*
 * Fetches in two steps: it POSTs a JSON body with either the OTP and playbackInfo or the token and
 * videoId to the options endpoint, then GETs the manifestUrl from that answer and parses it as an
 * HLS multivariant playlist to list the tracks. DownloadOptions combines fields from both answers
 * with the caller's own arguments. Each step's HttpCallback is an Answer carrying the generation
 * captured when fetch started, so a cancel() between or during steps silences both. Failures at
 * any step reach onOptionsNotReceived as an ErrorDescription.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;

import com.ralronia.aegis.core.network.HttpCallback;
import com.ralronia.aegis.core.network.NetworkClient;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the video host for a video's options, then lists its tracks from the HLS master playlist.
 * Answers come on the main thread; after cancel(), a fetch that is still running answers nothing.
 */
public class OptionsDownloader {
    /**
     * Sent through NetworkClient, so the ralronia.api.origin property can redirect it.
     */
    public static final String OPTIONS_URL = "https://www.player.example/api/playback/options";
    /** The error code of an answer that could not be read. */
    public static final int INVALID_RESPONSE = -102;
    /** The error code of a request that got no answer. */
    public static final int NETWORK_ERROR = -103;

    public interface Callback {
        void onOptionsReceived(@NonNull DownloadOptions downloadOptions);

        void onOptionsNotReceived(@NonNull ErrorDescription errorDescription);
    }

    private final NetworkClient client;
    /** Bumped by cancel(); a fetch answers only while it is still the one it started with. */
    private int generation;

    public OptionsDownloader(Context context) {
        client = new NetworkClient(context);
    }

    public void downloadOptionsWithOtp(String otp, String playbackInfo, String customPlayerId, Callback callback) {
        fetch(otp, null, playbackInfo, null, customPlayerId, callback);
    }

    public void downloadOptionsWithToken(String token, String videoId, String customPlayerId, Callback callback) {
        fetch(null, token, null, videoId, customPlayerId, callback);
    }

    public void cancel() {
        generation++;
    }

    private void fetch(String otp, String token, String playbackInfo, String videoId,
                       String customPlayerId, Callback callback) {
        // E.g. a fetch starts at 0, cancel() makes it 1, and every Answer for that fetch then
        // compares 0 with 1 and returns without calling back.
        int started = generation;
        try {
            JSONObject body = new JSONObject().put("customPlayerId", customPlayerId);
            // A non-null otp picks the OTP form; otherwise token and videoId are sent, and
            // org.json omits any of these keys, customPlayerId too, whose value is null.
            if (otp != null) body.put("otp", otp).put("playbackInfo", playbackInfo);
            else body.put("token", token).put("videoId", videoId);
            client.post(new URL(OPTIONS_URL), body.toString(), new Answer(started, callback) {
                @Override
                void onJson(JSONObject options) throws Exception {
                    // A missing manifestUrl throws here, and Answer.onSuccess reports it as
                    // INVALID_RESPONSE with the first answer's status.
                    String manifestUrl = options.getString("manifestUrl");
                    // The second Answer reuses started, so a cancel() made while the playlist is
                    // in flight also stops this step; it overrides onText because the playlist is
                    // not JSON.
                    client.get(new URL(manifestUrl), new Answer(started, callback) {
                        @Override
                        void onText(String playlist) throws Exception {
                            // mediaId and licenseExpiry are required and throw into
                            // INVALID_RESPONSE when absent, while title and duration fall back to
                            // "" and 0.
                            callback.onOptionsReceived(new DownloadOptions(otp, token,
                                    options.getString("mediaId"), playbackInfo, customPlayerId,
                                    options.optString("title"), options.optLong("duration"), manifestUrl,
                                    options.getLong("licenseExpiry"), tracks(manifestUrl, playlist)));
                        }
                    });
                }
            });
        } catch (JSONException | IOException e) {
            // Only errors raised while building the request land here; this call runs at once on
            // the caller's thread, not on the main looper, and skips the generation check.
            callback.onOptionsNotReceived(new ErrorDescription(INVALID_RESPONSE, e.getMessage(), -1));
        }
    }

    private static Track[] tracks(String manifestUrl, String playlist) throws IOException {
        // A media playlist instead of a multivariant one fails this cast, and the
        // ClassCastException reaches onOptionsNotReceived as INVALID_RESPONSE.
        HlsMultivariantPlaylist master = (HlsMultivariantPlaylist) new HlsPlaylistParser().parse(
                Uri.parse(manifestUrl), new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8)));
        List<Track> tracks = new ArrayList<>();
        for (HlsMultivariantPlaylist.Variant variant : master.variants) {
            // Ids run on from the list's size across all three loops, e.g. 3 variants, 2 audio and
            // 1 subtitle give videos 0-2, audio 3-4 and text 5.
            tracks.add(track(tracks.size(), C.TRACK_TYPE_VIDEO, variant.format));
        }
        for (HlsMultivariantPlaylist.Rendition audio : master.audios) {
            tracks.add(track(tracks.size(), C.TRACK_TYPE_AUDIO, audio.format));
        }
        for (HlsMultivariantPlaylist.Rendition subtitle : master.subtitles) {
            tracks.add(track(tracks.size(), C.TRACK_TYPE_TEXT, subtitle.format));
        }
        return tracks.toArray(new Track[0]);
    }

    private static Track track(int id, int type, Format format) {
        // Format.bitrate is -1 when unknown, so max() gives the 0 that Track uses for an unknown
        // bitrate.
        return new Track(id, type, format.language, format.label, Math.max(format.bitrate, 0));
    }

    /** Reads an answer of the host for the fetch that was current when it started. */
    private abstract class Answer implements HttpCallback {
        private final int started;
        private final Callback callback;

        Answer(int started, Callback callback) {
            this.started = started;
            this.callback = callback;
        }

        /**
         * onText parses the body as JSON and hands it to this hook; the options step overrides
         * this one, the playlist step overrides onText.
         */
        void onJson(JSONObject json) throws Exception {
        }

        void onText(String text) throws Exception {
            onJson(new JSONObject(text));
        }

        @Override
        public void onSuccess(int statusCode, String responseBody) {
            if (started != generation) return;
            try {
                onText(responseBody);
            } catch (Exception e) {
                // String.valueOf turns a null exception message into "null".
                callback.onOptionsNotReceived(new ErrorDescription(INVALID_RESPONSE, String.valueOf(e.getMessage()), statusCode));
            }
        }

        @Override
        public void onHttpError(int statusCode, String errorBody) {
            if (started != generation) return;
            JSONObject error = new JSONObject();
            try {
                // A body that is not JSON leaves the empty object, e.g. status 500 with body
                // "oops" gives (-102, "oops", 500).
                error = new JSONObject(errorBody);
            } catch (JSONException ignored) {
            }
            callback.onOptionsNotReceived(new ErrorDescription(error.optInt("errorCode", INVALID_RESPONSE),
                    error.optString("errorMessage", errorBody), statusCode));
        }

        @Override
        public void onFailure(IOException e) {
            if (started != generation) return;
            // No HTTP status exists here, so -1 marks it as absent.
            callback.onOptionsNotReceived(new ErrorDescription(NETWORK_ERROR, String.valueOf(e.getMessage()), -1));
        }
    }
}
