/*
 * A media3 DownloadService bound to the shared DownloadManager from DlmWrapper. It has no
 * scheduler, so nothing restarts it when requirements become met while it is stopped. It adds one
 * custom action that starts it in the foreground and then has its notification rebuilt; all other
 * handling is media3's. The notification is a media3 progress notification with the system
 * download icon, created on first use.
 */
package com.telrorix.shield.downloads;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.R;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.scheduler.Requirements;
import androidx.media3.exoplayer.scheduler.Scheduler;

import com.telrorix.shield.downloads.manager.DlmWrapper;

import java.util.List;

/**
 * Runs the shared DownloadManager in a foreground service (type dataSync) with a progress
 * notification while downloads run.
 */
public class DownloadService extends androidx.media3.exoplayer.offline.DownloadService {

    private static final String ACTION_REFRESH_FOREGROUND = "com.telrorix.shield.downloads.REFRESH_FOREGROUND";
    private static final int NOTIFICATION_ID = 0x5d1d;
    private static final String CHANNEL_ID = "shield_downloads";

    private DownloadNotificationHelper notificationHelper;

    public DownloadService() {
        // The arguments are the notification id, media3's default update interval, the channel id,
        // media3's channel name string, and 0 for no channel description.
        super(NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL_ID,
                R.string.exo_download_notification_channel_name, 0);
    }

    /**
     * Starts the service in the foreground and makes it post its notification again, for example
     * when the app returns from background after the system took the notification away.
     */
    public static void sendRefreshForeground(Context context, Class<? extends DownloadService> clazz) {
        Util.startForegroundService(context, new Intent(context, clazz)
                .setAction(ACTION_REFRESH_FOREGROUND)
                .putExtra(KEY_FOREGROUND, true));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a system restart of the service, goes to media3 unchanged.
        boolean refresh = intent != null && ACTION_REFRESH_FOREGROUND.equals(intent.getAction());
        if (refresh) {
            // For media3 this is a start in the foreground, which shows the notification if it
            // is not shown yet.
            intent.setAction(ACTION_INIT);
        }
        int result = super.onStartCommand(intent, flags, startId);
        if (refresh) {
            // Runs after super has handled the intent, so the foreground notification is rebuilt
            // and posted again even if media3 already counted it as shown.
            invalidateForegroundNotification();
        }
        return result;
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return DlmWrapper.getInstance(this).getDownloadManager();
    }

    @Override
    protected Scheduler getScheduler() {
        // Null means media3 schedules no background restart when requirements are met.
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads,
                                                     @Requirements.RequirementFlags int notMetRequirements) {
        // Created on first use because the service has no usable Context while its constructor
        // runs.
        if (notificationHelper == null) {
            notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
        }
        // The content intent and message are null. notMetRequirements lets media3 word the text by
        // what is awaited, such as a network.
        return notificationHelper.buildProgressNotification(this, android.R.drawable.stat_sys_download, null,
                null, downloads, notMetRequirements);
    }
}
