/*
 * Keeps one media3 DownloadManager for the application, built with its download cache and
 * notification helper, and rebuilds all three together when a different application context is
 * passed in. The cache and helper getters call getDownloadManager first, so whichever getter runs
 * first builds the whole set. All three getters synchronize on the class, so concurrent first
 * calls build only one set.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;

import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's one download manager, its cache and its notification helper. */
public final class DownloadUtils {
    public static final String NOTIFICATION_CHANNEL_ID = "download_channel";

    private static Context application;
    private static DownloadManager downloadManager;
    private static Cache downloadCache;
    private static VdoDownloadNotificationHelper notificationHelper;

    private DownloadUtils() {
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        Context app = context.getApplicationContext();
        // Compares by identity: e.g. a runner that creates a fresh Application per test gets a
        // fresh manager, cache and helper instead of ones bound to the old context.
        if (downloadManager == null || application != app) {
            application = app;
            StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(app);
            // Files go under filesDir/vdo_downloads, and the no-op evictor never drops them; the
            // one database provider backs both the cache index and the download index.
            downloadCache = new SimpleCache(new File(app.getFilesDir(), "vdo_downloads"), new NoOpCacheEvictor(), database);
            downloadManager = new DownloadManager(app, database, downloadCache,
                    new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
            notificationHelper = new VdoDownloadNotificationHelper(app, NOTIFICATION_CHANNEL_ID);
        }
        return downloadManager;
    }

    public static synchronized Cache getDownloadCache(Context context) {
        getDownloadManager(context);
        return downloadCache;
    }

    public static synchronized VdoDownloadNotificationHelper getNotificationHelper(Context context) {
        getDownloadManager(context);
        return notificationHelper;
    }
}
