/*
 * Wraps the process-wide media3 DownloadManager from DlmWrapper for a DownloadProvider
 * implementation. The constructor applies the stored Wi-Fi-only requirement and registers a
 * listener. That listener maps each media3 download change to a DownloadState and a 0..1 progress
 * and hands them to updateProgress. The listener is not called for plain byte progress, so while a
 * download is in STATE_DOWNLOADING a main-thread ticker repeats the report every second. A global
 * pause uses the manager's paused flag, while a single pause uses a stop reason.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.scheduler.Requirements;

import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.manager.DlmWrapper;

/**
 * Media3 side of the downloads: the shared DownloadManager, its global pause, per-download
 * pause, the Wi-Fi-only setting (stored, and the manager's network requirement) and the service.
 * Subclasses get every change of a download, and its progress every second while it runs.
 */
public abstract class DownloadProviderBase implements DownloadProvider {

    /**
     * Stop reason of a download paused by pause(id).
     */
    private static final int STOP_REASON_PAUSED = 1;
    private static final long PROGRESS_INTERVAL_MS = 1000;
    private static final String KEY_WIFI_ONLY = "wifi_only";

    protected Context context;

    /**
     * Same instance DownloadService runs, so the states reported here follow what the service
     * downloads.
     */
    private final DownloadManager downloadManager;
    private final SharedPreferences preferences;
    /**
     * progressTicker is a single Runnable so that removeCallbacks can find the pending tick.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressTicker = this::reportRunningDownloads;

    protected DownloadProviderBase(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("shield_downloads", Context.MODE_PRIVATE);
        this.downloadManager = DlmWrapper.getInstance(context).getDownloadManager();
        // Applied at construction so a Wi-Fi-only choice from an earlier run holds before any
        // download starts.
        downloadManager.setRequirements(requirements(preferences.getBoolean(KEY_WIFI_ONLY, false)));
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                report(download, finalException);
                if (download.state == Download.STATE_DOWNLOADING) {
                    // Removing first keeps at most one tick pending. If two downloads start within
                    // a second, one ticker reports both.
                    progressHandler.removeCallbacks(progressTicker);
                    progressHandler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
                }
            }

            @Override
            public void onWaitingForRequirementsChanged(DownloadManager manager, boolean waitingForRequirements) {
                // Only entering the waiting state publishes an event; leaving it does not.
                if (waitingForRequirements) {
                    publishGlobalEvent();
                }
            }
        });
    }

    /**
     * Called on the main thread with each change of a download and its progress (0..1), and the
     * exception that failed it.
     */
    abstract void updateProgress(String id, DownloadState state, Double progress, Throwable error);

    /**
     * Called on the main thread when downloads start waiting for their requirements, for
     * example a Wi-Fi-only download that lost its Wi-Fi.
     */
    abstract void publishGlobalEvent();

    /**
     * Stored for later runs; downloads then need an unmetered network, or any network when off.
     */
    void setWiFiOnly(boolean wifiOnly) {
        preferences.edit().putBoolean(KEY_WIFI_ONLY, wifiOnly).apply();
        // The requirement is set on the shared manager, so it applies to every download, running
        // or queued.
        downloadManager.setRequirements(requirements(wifiOnly));
    }

    /**
     * False only when downloads are limited to Wi-Fi and no unmetered network is connected.
     */
    boolean isWifiConnected() {
        // requirements(true) checks whether an unmetered network is connected right now. For
        // example, Wi-Fi-only with mobile data only gives false, and Wi-Fi-only off always gives
        // true.
        return !preferences.getBoolean(KEY_WIFI_ONLY, false)
                || requirements(true).checkRequirements(context);
    }

    boolean isPaused() {
        return downloadManager.getDownloadsPaused();
    }

    void pauseAll() {
        downloadManager.pauseDownloads();
    }

    void resumeAll() {
        downloadManager.resumeDownloads();
    }

    void pause(String id) {
        // A non-zero stop reason moves the download to STATE_STOPPED, which report maps to PAUSED.
        // STOP_REASON_NONE lets it queue again.
        downloadManager.setStopReason(id, STOP_REASON_PAUSED);
    }

    void resume(String id) {
        downloadManager.setStopReason(id, Download.STOP_REASON_NONE);
    }

    /**
     * Queues the whole DASH presentation at uri under id. Callable from any thread: the request is
     * handed to the manager's own thread.
     */
    void addDownloadRequest(String id, Uri uri) {
        DownloadRequest request = new DownloadRequest.Builder(id, uri).setMimeType(MimeTypes.APPLICATION_MPD).build();
        // Posting to the manager's application looper runs addDownload on the thread the manager
        // expects, in order with its other work.
        new Handler(downloadManager.getApplicationLooper()).post(() -> downloadManager.addDownload(request));
    }

    /**
     * Stops the download and deletes its data; uri names the same download.
     */
    void removeDownloadRequest(String id, Uri uri) {
        downloadManager.removeDownload(id);
    }

    void startDownloadService() {
        // Starts the service class without putting it in the foreground. The service then attaches
        // to the shared manager.
        DownloadService.start(context, DownloadService.class);
    }

    private static Requirements requirements(boolean wifiOnly) {
        // NETWORK_UNMETERED accepts only unmetered networks such as Wi-Fi, while NETWORK accepts
        // any connection.
        return new Requirements(wifiOnly ? Requirements.NETWORK_UNMETERED : Requirements.NETWORK);
    }

    /**
     * Reschedules itself only while some download runs, so the ticker stops by itself once
     * downloads pause, finish or fail.
     */
    private void reportRunningDownloads() {
        boolean running = false;
        for (Download download : downloadManager.getCurrentDownloads()) {
            if (download.state == Download.STATE_DOWNLOADING) {
                running = true;
                report(download, null);
            }
        }
        if (running) {
            progressHandler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
        }
    }

    private void report(Download download, Exception error) {
        DownloadState state;
        switch (download.state) {
            case Download.STATE_COMPLETED:
                state = DownloadState.DOWNLOADED;
                break;
            case Download.STATE_STOPPED:
                state = DownloadState.PAUSED;
                break;
            case Download.STATE_FAILED:
                state = DownloadState.ERROR;
                break;
            case Download.STATE_REMOVING:
                state = DownloadState.NOT_DOWNLOADED;
                break;
            case Download.STATE_QUEUED:
                // A queued download shows as PAUSED under a global pause. Otherwise it shows as
                // DOWNLOADING, even when it is only waiting for a network.
                state = downloadManager.getDownloadsPaused() ? DownloadState.PAUSED : DownloadState.DOWNLOADING;
                break;
            default:
                // Covers STATE_DOWNLOADING and STATE_RESTARTING.
                state = DownloadState.DOWNLOADING;
        }
        float percent = download.getPercentDownloaded();
        // For example, 37.5 percent gives 0.375. An unknown percent (PERCENTAGE_UNSET) gives 0.0,
        // and a completed download always gives 1.0.
        double progress = state == DownloadState.DOWNLOADED ? 1.0
                : percent == C.PERCENTAGE_UNSET ? 0.0 : percent / 100.0;
        // request.id is the id passed to addDownloadRequest.
        updateProgress(download.request.id, state, progress, error);
    }
}
