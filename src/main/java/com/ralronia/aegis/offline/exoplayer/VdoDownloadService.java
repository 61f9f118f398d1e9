/*
 * Runs downloads as a media3 foreground download service and turns download state into
 * notifications through the helper that DownloadUtils supplies. While downloads run, each Download
 * is converted to a DownloadStatus and the helper merges them into one ongoing progress
 * notification under foreground id 1. A listener attached when the manager is fetched posts a
 * separate notification for each download that completes or fails, numbered upward from 2. On
 * Lollipop and later a platform job scheduler is returned.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.download.DownloadUtils;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

/**
 *  Service to handle downloads.
 */
public class VdoDownloadService extends DownloadService {

    /**
     * Updates run every 1000 ms on the channel that DownloadUtils' notification helper posts to,
     * and a description resource of 0 means the channel has no description.
     */
    public VdoDownloadService() {
        // foreground notification id 1, also while the app is in the background, where a service
        // started in the foreground must show it
        super(1, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, DownloadUtils.NOTIFICATION_CHANNEL_ID, R.string.exo_download_notification_channel_name, 0);
    }

    /**
     * Posts a standalone notification when a download reaches a final completed or failed state.
     */
    public static final class NotificationListener implements DownloadManager.Listener {
        private final Context appContext;
        private final VdoDownloadNotificationHelper notificationHelper;
        /**
         * Incremented after each post, so each finished download gets its own notification instead
         * of replacing the previous one.
         */
        private int nextNotificationId;

        public NotificationListener(Context context, VdoDownloadNotificationHelper notificationHelper, int startNotificationId) {
            appContext = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            this.nextNotificationId = startNotificationId;
        }

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);
            Notification notification;
            // Only completed and failed states produce a notification; every other state returns
            // without posting anything.
            switch (download.state) {
                case Download.STATE_COMPLETED:
                    notification = notificationHelper.buildDownloadCompletedNotification(appContext, downloadStatus);
                    break;
                case Download.STATE_FAILED:
                    notification = notificationHelper.buildDownloadFailedNotification(appContext, downloadStatus);
                    break;
                default: return;
            }
            NotificationUtil.setNotification(appContext, nextNotificationId++, notification);
        }
    }

    @Override
    public DownloadManager getDownloadManager() {
        DownloadManager downloadManager = DownloadUtils.getDownloadManager(this);
        VdoDownloadNotificationHelper downloadNotificationHelper = DownloadUtils.getNotificationHelper(this);
        // The listener's ids start at 2 so they never reuse the foreground notification id 1
        // passed to the superclass constructor.
        downloadManager.addListener(
                new NotificationListener(this, downloadNotificationHelper, 2)
        );
        return downloadManager;
    }

    @Override
    public Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        // The helper works on DownloadStatus rather than Download, so each download is converted
        // before the statuses are averaged into one progress value.
        List<DownloadStatus> downloadStatuses = new ArrayList<>();
        for(Download download : downloads) {
            downloadStatuses.add(DownloadStatus.getDownloadStatus(download));
        }
        return DownloadUtils.getNotificationHelper(this).buildProgressNotification(this, downloadStatuses);
    }

    /**
     * Below Lollipop this returns null, which leaves the service with no scheduler because
     * PlatformScheduler relies on JobScheduler.
     */
    @Override
    public PlatformScheduler getScheduler() {
        // job id 1
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, 1) : null;
    }
}
