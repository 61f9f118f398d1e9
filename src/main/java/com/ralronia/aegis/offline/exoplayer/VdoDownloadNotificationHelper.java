package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.util.List;

/**
 * Helper for creating download notifications to be updated while downloads are in progress or completed.
 * <p>
 * Typically, an instance of this class would be used in conjunction with a
 * {@link androidx.media3.exoplayer.offline.DownloadService}
 * which uses the instance to create notification to be displayed while downloads are in progress and
 * to create notifications displayed when downloads are completed. The helper may also be used when
 * managing downloads in other ways.
 */
public class VdoDownloadNotificationHelper
{
    /**
     * Resource id 0 is never a valid resource, so it marks "no title" and leaves the notification
     * untitled.
     */
    @StringRes
    private static final int NULL_STRING_ID = 0;
    /**
     * Every build reuses this one builder, so each call must set every field it uses. Any field
     * left unset would carry over from the previous notification.
     */
    private final NotificationCompat.Builder notificationBuilder; // reused for each new notification

    /**
     * Creates a helper instance for the notification channel provided
     * @param context application context
     * @param notificationChannelId notification channel id to use while creating notifications
     */
    public VdoDownloadNotificationHelper(final Context context, final String notificationChannelId)
    {
        // The application context is kept so the long-lived builder does not hold on to an
        // Activity or Service.
        notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), notificationChannelId);
    }

    /**
     * Get a notification with a title and text.
     * @param context application context
     * @param smallIconResId the resource id of the small icon for the notification
     * @param contentIntent the {@link PendingIntent} that must be called when the user taps on the notification
     * @param titleText the text to show in the notification
     * @param titleResId the resource id of the title string to show in the notification
     * @return a titled notification built using this helper
     */
    public Notification buildTitledNotification(final Context context, @DrawableRes int smallIconResId,
                                                final PendingIntent contentIntent, final String titleText, @StringRes int titleResId)
    {
        // Max 0, progress 0 and determinate removes the progress bar. The notification is
        // dismissible and shows its time. The given text becomes the expanded body, not the title.
        return buildNotification(context, smallIconResId, contentIntent, titleText, titleResId, 0, 0, false, false, true);
    }

    /**
     * Get a customized notification.
     * @param context application context
     * @param smallIconResId the resource id of the small icon for the notification
     * @param contentIntent the {@link PendingIntent} that must be called when the user taps on the notification
     * @param bigTextStyleText the text to show in the notification
     * @param titleResId the resource id of the title string to show in the notification
     * @param maxProgress the maximum value of the progress to show in the progress bar
     * @param currentProgress the value of the current progress to show in the progress bar
     * @param indeterminateProgress whether the progress to be shown is indeterminate
     * @param setOngoing whether the notification to be created is ongoing or not
     * @param setShowWhen whether the time should be shown in the notification. E.g. download progress for an ongoing download needn't
     *                    be accompanied by time.
     * @return a customized notification built using this helper
     */
    public Notification buildNotification(final Context context, @DrawableRes int smallIconResId,
                                          final PendingIntent contentIntent, final String bigTextStyleText, @StringRes int titleResId,
                                          int maxProgress, int currentProgress, boolean indeterminateProgress, boolean setOngoing, boolean setShowWhen)
    {
        notificationBuilder.setSmallIcon(smallIconResId);
        // A title id of 0 clears any title left on the shared builder by an earlier call.
        String title = titleResId == NULL_STRING_ID ? null : context.getResources().getString(titleResId);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentIntent(contentIntent);
        // A null style is set explicitly so that big text from an earlier notification does not
        // remain.
        notificationBuilder.setStyle(bigTextStyleText == null ? null : new NotificationCompat.BigTextStyle().bigText(bigTextStyleText));
        notificationBuilder.setProgress(maxProgress, currentProgress, indeterminateProgress);
        notificationBuilder.setOngoing(setOngoing);
        notificationBuilder.setShowWhen(setShowWhen);
        return notificationBuilder.build();
    }

    /**
     * Get notification whose title shows that the download is completed.
     * @param context application context
     * @param downloadStatus the download that has been completed
     * @return a notification indicating the download of this media has been completed
     */
    public Notification buildDownloadCompletedNotification(final Context context, final DownloadStatus downloadStatus)
    {
        @StringRes final int titleResId = R.string.exo_download_completed;
        // The content intent is null, so tapping the notification opens nothing.
        return buildTitledNotification(context, R.drawable.vdo_ic_download_done, null, downloadStatus.displayTitle, titleResId);
    }

    /**
     * Get notification whose title shows that the download has failed.
     * @param context application context
     * @param downloadStatus the download that has been failed
     * @return a notification indicating the failure of this download
     */
    public Notification buildDownloadFailedNotification(final Context context, final DownloadStatus downloadStatus)
    {
        @StringRes final int titleResId = R.string.exo_download_failed;
        return buildTitledNotification(context, R.drawable.vdo_ic_download_done, null, downloadStatus.displayTitle, titleResId);
    }

    /**
     * Get notification whose title shows the download progress for the ongoing downloads provided to this method.
     * @param context application context
     * @param downloadStatusList the list of downloads, which is to be used to accumulate the progress for
     *                           the notification to return
     * @return a notification showing the progress of the ongoing downloads of this media
     */
    public Notification buildProgressNotification(final Context context, final List<DownloadStatus> downloadStatusList)
    {
        float totalPercent = 0;
        int downloadTaskCount = 0;
        boolean allDownloadPercentagesUnknown = true;
        boolean haveDownloadedBytes = false;
        boolean haveDownloadTasks = false;
        boolean haveRemoveTasks = false;
        int titleResId = NULL_STRING_ID;
        int progress = 0;
        boolean indeterminate = true;
        for (int index = 0; index < downloadStatusList.size(); index++)
        {
            DownloadStatus downloadStatus = downloadStatusList.get(index);
            // restarting and downloading count as download tasks, removing as a remove task
            switch (downloadStatus.status)
            {
                // Download tasks with an unknown percent (-1) still add to downloadTaskCount,
                // which lowers the average. For example, tasks at 40 and -1 give totalPercent 40,
                // count 2 and progress 20.
                case VdoDownloadManager.STATUS_RESTARTING:
                case VdoDownloadManager.STATUS_DOWNLOADING:
                    haveDownloadTasks = true;
                    if (downloadStatus.downloadPercent != -1)
                    {
                        totalPercent += downloadStatus.downloadPercent;
                        allDownloadPercentagesUnknown = false;
                    }
                    // Tracks whether any download task has made progress. This decides below
                    // whether an unknown percentage is shown as indeterminate.
                    haveDownloadedBytes |= downloadStatus.bytesDownloaded > 0;
                    downloadTaskCount++;
                    break;
                // Falls through to default's break. Remove tasks only affect the title and never
                // the progress.
                case VdoDownloadManager.STATUS_REMOVING:
                    haveRemoveTasks = true;
                default:
                    break;
            }
        }
        if (haveDownloadTasks)
        {
            titleResId = R.string.exo_download_downloading;
            // The division is safe because haveDownloadTasks implies downloadTaskCount is at least
            // 1.
            progress = (int) (totalPercent / downloadTaskCount);
            // If no percent is known and nothing is downloaded yet, the bar stays determinate at 0
            // rather than animating.
            indeterminate = allDownloadPercentagesUnknown && haveDownloadedBytes;
        }
        else if (haveRemoveTasks)
        {
            titleResId = R.string.exo_download_removing;
        }
        // With neither download nor remove tasks, there is no title, progress is 0 and the bar is
        // indeterminate.
        String title = null;
        if (downloadStatusList.size() > 0)
        {
            // Only the first entry's title is shown, even when several downloads are listed. An
            // empty list gives no body text.
            title = downloadStatusList.get(0).displayTitle;
        }
        // Max 100 makes progress a percentage. The notification is ongoing and shows no time,
        // since the service keeps updating it.
        return buildNotification(context, R.drawable.vdo_ic_download, null, title, titleResId, 100, progress, indeterminate, true, false);
    }
}
