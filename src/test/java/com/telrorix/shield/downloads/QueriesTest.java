/*
 * Checks the download queries and the update stream. A download added while offline waits and
 * raises global event -117, and getDownloads lists it as DOWNLOADING. Once the network is back it
 * moves to DOWNLOADED, its last update shows progress 1.0, and each query reports the new state.
 */
package com.telrorix.shield.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queries, progress and state updates, and the global event.
 */
@RunWith(RobolectricTestRunner.class)
public class QueriesTest extends DownloadsTestBase {

    @Test
    public void queriesFollowUpdatesAndWaitingDownloadsRaiseGlobalEvent() throws Exception {
        // An unknown id is refused with -100.
        assertCode(run(provider.getDownload("a9")), "-100");
        List<String> events = new CopyOnWriteArrayList<>();
        // Subscribing before the add means the waiting event is recorded when it is raised.
        provider.getGlobalEventObservable().subscribe(events::add);

        // Without a network the download waits for its requirements.
        network(false, false);
        run(provider.addDownload(spec("a1"))).assertComplete();
        // A download that cannot start raises -117 on the global stream, and
        // getDownloads(DOWNLOADING) lists it.
        idleUntil(() -> events.contains("-117"));
        assertEquals("a1", run(provider.getDownloads(DownloadState.DOWNLOADING)).values().get(0).get(0).getId());

        network(true, false);
        idleUntil(() -> updated("a1", DownloadState.DOWNLOADED));
        DownloadUpdateInfo last = updates.get(updates.size() - 1);
        // The last update after completion carries progress 1.0.
        assertEquals(1.0, last.progress, 0);
        // A DOWNLOADING update was published before DOWNLOADED.
        assertTrue(updated("a1", DownloadState.DOWNLOADING));
        // getDownloads returns one list per call, so the finished download moves from the
        // DOWNLOADING list to the DOWNLOADED one.
        assertTrue(run(provider.getDownloads(DownloadState.DOWNLOADING)).values().get(0).isEmpty());
        assertEquals(1, run(provider.getDownloads(DownloadState.DOWNLOADED)).values().get(0).size());
        assertEquals(1, run(provider.getAllDownloads()).values().get(0).size());
        assertEquals(DownloadState.DOWNLOADED, download("a1").getDownloadState());
    }
}
