/*
 * Wraps VdoDownloadManager with one method per download call, and each method passes straight
 * through to the manager. Every getInstance call makes a new wrapper around whatever manager
 * VdoDownloadManager.getInstance returns for the context. The wrapper holds no state besides that
 * manager.
 */
package com.ralronia.flutter.vdoplayer.offline;

import android.content.Context;

import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.util.List;

/** The plug-in's handle on the app's VdoDownloadManager. */
public class VdoDownloader {
    public interface QueryResultListener {
        void onQueryResult(List<DownloadStatus> downloadStatuses);
    }

    private final VdoDownloadManager manager;

    private VdoDownloader(VdoDownloadManager manager) {
        this.manager = manager;
    }

    public static VdoDownloader getInstance(Context context) {
        return new VdoDownloader(VdoDownloadManager.getInstance(context));
    }

    /**
     * Runs the query synchronously and calls the listener on the caller's thread before query
     * returns.
     */
    public void query(VdoDownloadManager.Query query, QueryResultListener listener) {
        listener.onQueryResult(manager.query(query));
    }

    public void enqueue(DownloadRequest request) {
        manager.enqueue(request);
    }

    public void remove(String mediaId) {
        manager.remove(mediaId);
    }

    public void stopDownload(String mediaId) {
        manager.stopDownload(mediaId);
    }

    public void resumeDownload(String mediaId) {
        manager.resumeDownload(mediaId);
    }

    public void addEventListener(VdoDownloadManager.EventListener listener) {
        manager.addEventListener(listener);
    }

    public void removeEventListener(VdoDownloadManager.EventListener listener) {
        manager.removeEventListener(listener);
    }
}
