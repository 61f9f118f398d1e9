/*
 * Keeps one disk cache, bounded by a least-recently-used evictor, that players read through
 * getDataSourceFactory and that pre-caching fills. cacheVideo asks the media endpoint for a
 * video's manifest URL; on success, preCache runs a PreCacheHelper that downloads the first ten
 * seconds of the HLS stream, with tracks chosen for the given language. Every failure along this
 * path is only logged and never reported to the caller.
 */
package com.ralronia.aegis.player.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.source.preload.PreCacheHelper;

import com.ralronia.aegis.core.network.HttpCallback;
import com.ralronia.aegis.core.network.NetworkClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Caches the start of videos before they play, in the app's one cache, which every player reads
 * through.
 */
public class VdoPreCacheManager {
    public static final String MEDIA_URL = "https://www.player.example/api/media/";
    private static final String TAG = "VdoPreCacheManager";
    /** How much of the start of a video is cached. */
    private static final long PRE_CACHE_DURATION_MS = 10_000;

    private static VdoPreCacheManager instance;

    private final Context context;
    private final Cache cache;
    private final NetworkClient client;

    private VdoPreCacheManager(Context context, Config config) {
        this.context = context;
        // The size is multiplied as a long: 100 MB gives 104857600 bytes, and 2048 MB, which would
        // overflow an int, stays correct.
        cache = new SimpleCache(new File(context.getCacheDir(), "vdo_precache"),
                new LeastRecentlyUsedCacheEvictor(config.getCacheSize() * 1024L * 1024L),
                new StandaloneDatabaseProvider(context));
        client = new NetworkClient(context);
    }

    /** The app's one instance; the config of the first call sizes its cache. */
    public static synchronized VdoPreCacheManager getInstance(Context context, Config config) {
        // The instance is rebuilt only when the application context differs; otherwise the config
        // argument is not used.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new VdoPreCacheManager(context.getApplicationContext(), config);
        }
        return instance;
    }

    public Cache getCache() {
        return cache;
    }

    /** Reads through the cache, fetching what it lacks from the network. */
    public DataSource.Factory getDataSourceFactory() {
        // Each call builds a new factory, but every factory reads and writes the same cache.
        return new CacheDataSource.Factory().setCache(cache)
                .setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory());
    }

    public void cacheVideo(String mediaId, String customPlayerId, String languageCode) {
        // A null customPlayerId sends no query string; both ids are URL-encoded.
        String query = customPlayerId == null ? "" : "?customPlayerId=" + Uri.encode(customPlayerId);
        try {
            // The request is asynchronous, and only a successful response leads to pre-caching. A
            // malformed URL is an IOException and ends in the catch below.
            client.get(new URL(MEDIA_URL + Uri.encode(mediaId) + query), new HttpCallback() {
                @Override
                public void onSuccess(int statusCode, String responseBody) {
                    try {
                        // Throws JSONException when the body is not JSON or has no manifestUrl
                        // string.
                        preCache(mediaId, new JSONObject(responseBody).getString("manifestUrl"), languageCode);
                    } catch (JSONException e) {
                        Log.e(TAG, "Unreadable media of " + mediaId, e);
                    }
                }

                @Override
                public void onHttpError(int statusCode, String errorBody) {
                    Log.e(TAG, "Media " + mediaId + " not found: " + statusCode + " " + errorBody);
                }

                @Override
                public void onFailure(IOException e) {
                    Log.e(TAG, "Media " + mediaId + " not reached", e);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "Bad media id " + mediaId, e);
        }
    }

    private void preCache(String mediaId, String manifestUrl, String languageCode) {
        MediaItem mediaItem = new MediaItem.Builder().setUri(manifestUrl).setMediaId(mediaId)
                .setMimeType(MimeTypes.APPLICATION_M3U8).build();
        // Preferring the given language for audio and text makes the helper cache the renditions
        // that playback in that language would pick.
        TrackSelectionParameters parameters = TrackSelectionParameters.getDefaults(context).buildUpon()
                .setPreferredAudioLanguage(languageCode)
                .setPreferredTextLanguage(languageCode)
                .build();
        // The one-element array lets the listener, which is built before create returns, reach the
        // helper once it is assigned.
        PreCacheHelper[] helper = new PreCacheHelper[1];
        helper[0] = new PreCacheHelper.Factory(context, cache, new DefaultHttpDataSource.Factory(), Looper.getMainLooper())
                .setTrackSelectionParameters(parameters)
                .setListener(new PreCacheHelper.Listener() {
                    @Override
                    public void onPreCacheProgress(MediaItem item, long bytesDownloaded, long bytesTotal, float percentDownloaded) {
                        // The helper is released once the requested range is fully downloaded, as
                        // it is on either error below.
                        if (percentDownloaded >= 100) helper[0].release(false);
                    }

                    @Override
                    public void onPrepareError(MediaItem item, IOException error) {
                        Log.e(TAG, "Pre-caching " + mediaId + " failed", error);
                        helper[0].release(false);
                    }

                    @Override
                    public void onDownloadError(MediaItem item, IOException error) {
                        Log.e(TAG, "Pre-caching " + mediaId + " failed", error);
                        helper[0].release(false);
                    }
                })
                .create(mediaItem);
        // Caches from position 0 for PRE_CACHE_DURATION_MS, that is, the first ten seconds.
        helper[0].preCache(0, PRE_CACHE_DURATION_MS);
    }
}
