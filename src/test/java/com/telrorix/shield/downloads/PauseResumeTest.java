/*
 * Adds a download while offline, so it cannot finish, then checks pausing and resuming one
 * download and all downloads. While Wi-Fi-only mode is on, resuming all downloads is refused. The
 * download completes only after it is resumed by id on a connected network.
 */
package com.telrorix.shield.downloads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telrorix.shield.downloads.entity.DownloadState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pause and resume of one download and of all.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest extends DownloadsTestBase {

    @Test
    public void pausedDownloadWaitsUntilResumed() throws Exception {
        // Offline, the download cannot complete before it is paused.
        network(false, false);
        run(provider.addDownload(spec("a1"))).assertComplete();
        run(provider.pauseDownload("a1")).assertComplete();
        idleUntil(() -> updated("a1", DownloadState.PAUSED));
        assertCode(run(provider.pauseDownload("a9")), "-100");

        run(provider.pauseAllDownloads()).assertComplete();
        provider.setWiFiOnlyDownloads(true);
        // With Wi-Fi-only mode on and no Wi-Fi network, resuming all downloads is refused with
        // -116.
        assertCode(run(provider.resumeAllDownloads()), "-116");
        provider.setWiFiOnlyDownloads(false);
        run(provider.resumeAllDownloads()).assertComplete();

        network(true, false);
        // The pause should hold even when the network returns; the sleep and idle give the library
        // time to react to the change.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The download stays PAUSED after resumeAllDownloads and the reconnect, so only
        // resumeDownload by id restarts it.
        assertEquals(DownloadState.PAUSED, download("a1").getDownloadState());
        run(provider.resumeDownload("a1")).assertComplete();
        idleUntil(() -> updated("a1", DownloadState.DOWNLOADED));
    }
}
