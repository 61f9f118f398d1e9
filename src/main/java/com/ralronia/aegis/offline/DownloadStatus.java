/*
 * Turns a media3 Download into a snapshot for callers of VdoDownloadManager: its state becomes one
 * of the manager's STATUS codes, the title and licence expiry are read back from the JSON in the
 * request's data bytes, and media3's unset markers for percent and length become -1.
 */
package com.ralronia.aegis.offline;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.exoplayer.offline.Download;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** The state of one download, with the status codes of VdoDownloadManager. */
public class DownloadStatus {
    public final String mediaId;
    public final int status;
    public final String displayTitle;
    /** 0 to 100, or -1 while unknown. */
    public final int downloadPercent;
    public final long bytesDownloaded;
    /** -1 while unknown. */
    public final long totalSizeBytes;
    /** When the licence of the download ends, in epoch milliseconds. */
    public final long licenseExpiry;
    /** Why a stopped download stopped, or why a failed one failed. */
    public final int reason;

    DownloadStatus(String mediaId, int status, String displayTitle, int downloadPercent,
                   long bytesDownloaded, long totalSizeBytes, long licenseExpiry, int reason) {
        this.mediaId = mediaId;
        this.status = status;
        this.displayTitle = displayTitle;
        this.downloadPercent = downloadPercent;
        this.bytesDownloaded = bytesDownloaded;
        this.totalSizeBytes = totalSizeBytes;
        this.licenseExpiry = licenseExpiry;
        this.reason = reason;
    }

    public static DownloadStatus getDownloadStatus(Download download) {
        JSONObject data;
        try {
            // Data that is not valid JSON gives an empty object, so the title falls back to the
            // request id and licenseExpiry to 0.
            data = new JSONObject(new String(download.request.data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            data = new JSONObject();
        }
        float percent = download.getPercentDownloaded();
        return new DownloadStatus(download.request.id, statusOf(download.state),
                data.optString("title", download.request.id),
                percent == C.PERCENTAGE_UNSET ? -1 : (int) percent,
                download.getBytesDownloaded(),
                download.contentLength == C.LENGTH_UNSET ? -1 : download.contentLength,
                data.optLong("licenseExpiry", 0),
                download.state == Download.STATE_FAILED ? download.failureReason : download.stopReason);
    }

    private static int statusOf(@Download.State int state) {
        switch (state) {
            case Download.STATE_QUEUED:
                return VdoDownloadManager.STATUS_QUEUED;
            case Download.STATE_STOPPED:
                return VdoDownloadManager.STATUS_STOPPED;
            case Download.STATE_DOWNLOADING:
                return VdoDownloadManager.STATUS_DOWNLOADING;
            case Download.STATE_COMPLETED:
                return VdoDownloadManager.STATUS_COMPLETED;
            case Download.STATE_FAILED:
                return VdoDownloadManager.STATUS_FAILED;
            case Download.STATE_REMOVING:
                return VdoDownloadManager.STATUS_REMOVING;
            default:
                // The only media3 state left for default is STATE_RESTARTING, which maps to
                // STATUS_RESTARTING.
                return VdoDownloadManager.STATUS_RESTARTING;
        }
    }

    /** Whether the licence that the video host gave with the download has ended. */
    public boolean isExpired(Context context) {
        // A missing expiry, read as 0, always counts as ended, since the current time is at least
        // 0.
        return System.currentTimeMillis() >= licenseExpiry;
    }
}
