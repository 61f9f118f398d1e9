/*
 * Wraps media3's shared DownloadManager to download HLS videos for offline playback and reports
 * each download's progress to registered listeners. enqueue turns the selected track indices of a
 * DownloadRequest into HLS stream keys and sends the download to VdoDownloadService. stopDownload,
 * resumeDownload and remove act on the same manager by media id, and query reads its download
 * index through a Query filter. The class registers itself as the manager's listener when built,
 * and onDownloadChanged and onDownloadRemoved pass each event to every EventListener in
 * registration order.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.StreamKey;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;

import com.ralronia.aegis.core.download.DownloadUtils;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Downloads videos for offline playback and tells its listeners how they go. */
public class VdoDownloadManager implements DownloadManager.Listener {
    // Status codes of DownloadStatus; VdoDownloadNotificationHelper counts RESTARTING and
    // DOWNLOADING as downloading and REMOVING as removing.
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_STOPPED = 2;
    public static final int STATUS_DOWNLOADING = 3;
    public static final int STATUS_COMPLETED = 4;
    public static final int STATUS_FAILED = 5;
    public static final int STATUS_REMOVING = 7;
    public static final int STATUS_RESTARTING = 8;
    /** The stop reason of a download that stopDownload stopped. */
    public static final int STOP_REASON_USER = 1;

    /**
     * Callbacks for download events; onChanged covers every state without a callback of its own,
     * such as stopped, downloading, removing and restarting.
     */
    public interface EventListener {
        void onQueued(String mediaId, DownloadStatus downloadStatus);

        void onChanged(String mediaId, DownloadStatus downloadStatus);

        void onCompleted(String mediaId, DownloadStatus downloadStatus);

        void onFailed(String mediaId, DownloadStatus downloadStatus);

        void onDeleted(String mediaId);
    }

    /** Which downloads query returns; an unset filter lets every download through. */
    public static class Query {
        private List<String> mediaIds;
        private int[] statuses;

        public Query setFilterByMediaId(String... mediaIds) {
            this.mediaIds = Arrays.asList(mediaIds);
            return this;
        }

        public Query setFilterByStatus(int... statuses) {
            this.statuses = statuses;
            return this;
        }

        /**
         * A download passes only if it clears both filters. A filter set with no arguments lets
         * nothing through, because the empty list or array never matches. For example, statuses
         * {1, 3} pass a download with status 3 and reject one with status 4.
         */
        boolean matches(DownloadStatus downloadStatus) {
            if (mediaIds != null && !mediaIds.contains(downloadStatus.mediaId)) return false;
            if (statuses == null) return true;
            for (int status : statuses) {
                if (status == downloadStatus.status) return true;
            }
            return false;
        }
    }

    private static VdoDownloadManager instance;

    private final Context context;
    private final DownloadManager downloadManager;
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback without
     * disturbing the dispatch loop.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    private VdoDownloadManager(Context context) {
        this.context = context;
        downloadManager = DownloadUtils.getDownloadManager(context);
        downloadManager.addListener(this);
    }

    /** The app's one instance. */
    public static synchronized VdoDownloadManager getInstance(Context context) {
        // A new instance is built when none exists or when DownloadUtils now returns a different
        // DownloadManager, so the instance returned listens to the current manager. Only the
        // application context is kept, so no activity is held.
        if (instance == null || instance.downloadManager != DownloadUtils.getDownloadManager(context)) {
            instance = new VdoDownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Hands the download of the chosen tracks to VdoDownloadService. */
    public void enqueue(DownloadRequest request) {
        DownloadOptions options = request.downloadSelections.downloadOptions;
        List<StreamKey> streamKeys = new ArrayList<>();
        // The stream index of a track is the number of earlier tracks of the same type. For
        // example, with tracks [video, video, audio, video], index 3 gives the key (0, 2) and
        // index 2 gives (1, 0).
        for (int index : request.downloadSelections.selectedTrackIndices) {
            Track track = options.availableTracks[index];
            int streamIndex = 0;
            for (int i = 0; i < index; i++) {
                if (options.availableTracks[i].type == track.type) streamIndex++;
            }
            streamKeys.add(new StreamKey(groupIndexOf(track.type), streamIndex));
        }
        byte[] data;
        try {
            // The title and license expiry travel as UTF-8 JSON in the request's custom data,
            // which the stored download keeps.
            data = new JSONObject().put("title", options.title).put("licenseExpiry", options.licenseExpiry)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The request id is the media id, which stopDownload, resumeDownload and remove use later.
        // The final false asks the service not to start in the foreground.
        DownloadService.sendAddDownload(context, VdoDownloadService.class,
                new androidx.media3.exoplayer.offline.DownloadRequest.Builder(options.mediaId, Uri.parse(options.manifestUrl))
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .setStreamKeys(streamKeys)
                        .setData(data)
                        .build(),
                false);
    }

    /** HLS groups of a multivariant playlist: 0 variants, 1 audio renditions, 2 subtitles. */
    private static int groupIndexOf(int trackType) {
        // Any type other than video or audio, text included, maps to group 2.
        return trackType == C.TRACK_TYPE_VIDEO ? 0 : trackType == C.TRACK_TYPE_AUDIO ? 1 : 2;
    }

    public List<DownloadStatus> query(Query query) {
        List<DownloadStatus> result = new ArrayList<>();
        // Reads every stored download, whatever its state, and closes the cursor on exit. A read
        // failure surfaces as an unchecked IllegalStateException.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(cursor.getDownload());
                if (query.matches(downloadStatus)) result.add(downloadStatus);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public void stopDownload(String mediaId) {
        // A non-zero stop reason keeps this download stopped until resumeDownload sets it back to
        // STOP_REASON_NONE.
        downloadManager.setStopReason(mediaId, STOP_REASON_USER);
    }

    public void resumeDownload(String mediaId) {
        downloadManager.setStopReason(mediaId, Download.STOP_REASON_NONE);
    }

    public void remove(String mediaId) {
        downloadManager.removeDownload(mediaId);
    }

    public void addEventListener(EventListener listener) {
        // A listener that is already registered is not added twice, so it gets each event once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        // The status is built once per event, and the same object goes to every listener.
        DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);
        for (EventListener listener : listeners) {
            switch (download.state) {
                case Download.STATE_QUEUED:
                    listener.onQueued(download.request.id, downloadStatus);
                    break;
                case Download.STATE_COMPLETED:
                    listener.onCompleted(download.request.id, downloadStatus);
                    break;
                case Download.STATE_FAILED:
                    listener.onFailed(download.request.id, downloadStatus);
                    break;
                default:
                    listener.onChanged(download.request.id, downloadStatus);
            }
        }
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        for (EventListener listener : listeners) {
            listener.onDeleted(download.request.id);
        }
    }
}
