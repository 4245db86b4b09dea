/*
 * Exercises addDownload(spec) against the local asset server with no platform backend. A
 * successful add is shown by a DOWNLOADED update and by the stored row with its files. The test
 * then checks how repeat, concurrent, network-restricted, paused and failed adds are refused.
 * Every step goes through the shared base: run drives the main looper until the Observable ends,
 * and download reads the stored row back.
 */
package com.telrorix.shield.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.Ok;

import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Without the backend: addDownload(spec) of a clear asset, and its refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDownloadTest extends DownloadsTestBase {

    @Test
    public void clearAssetIsDownloadedWithImagesAndSubtitles() throws Exception {
        // The add completes before the files are fetched, so the test then waits for the
        // DOWNLOADED update rather than relying on completion.
        run(provider.addDownload(spec("a1"))).assertComplete();
        idleUntil(() -> updated("a1", DownloadState.DOWNLOADED));

        AssetData data = download("a1");
        assertEquals(DownloadState.DOWNLOADED, data.getDownloadState());
        assertEquals(1.0, data.getDownloadProgress(), 0);
        assertEquals("extra a1", data.getExtraData());
        assertTrue(new File(data.getImagesMap().get("poster")).length() > 0);
        // The subtitle is stored as a local file whose text begins with the WebVTT header.
        assertTrue(Files.readString(new File(data.getSubtitlesMap().get("en")).toPath()).startsWith("WEBVTT"));
    }

    @Test
    public void refusalsKeepOtherFilesAndFailuresCleanUp() throws Exception {
        run(provider.addDownload(spec("a1"))).assertComplete();
        File poster = new File(download("a1").getImagesMap().get("poster"));
        // A second add of an id that already has a row is refused with -102.
        assertCode(run(provider.addDownload(spec("a1"))), "-102");
        // test() subscribes without driving the looper, so a2's first add is still in flight when
        // the second is made, and that second add is refused with -101.
        TestObserver<Ok> first = provider.addDownload(spec("a2")).test();
        assertCode(run(provider.addDownload(spec("a2"))), "-101");
        finish(first).assertComplete();
        // Neither refusal removed another asset's poster.
        assertTrue(poster.exists() && new File(download("a2").getImagesMap().get("poster")).exists());

        provider.setWiFiOnlyDownloads(true);
        // The base starts on a connected mobile network, so Wi-Fi-only mode refuses the add with
        // -116.
        assertCode(run(provider.addDownload(spec("a3"))), "-116");
        network(true, true);
        run(provider.pauseAllDownloads()).assertComplete();
        // On Wi-Fi the restriction no longer applies, but with all downloads paused the add is
        // refused with -209.
        assertCode(run(provider.addDownload(spec("a3"))), "-209");
        run(provider.resumeAllDownloads()).assertComplete();

        // Images are required: the second one fails, and the first one's file is deleted.
        int closedPort;
        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
        // there, so the thumb request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AssetSpec spec = spec("a3");
        spec.getImages().put("thumb", "http://127.0.0.1:" + closedPort + "/thumb.png");
        assertCode(run(provider.addDownload(spec)), "-105");
        // A failed add leaves no row behind, so a lookup reports -100.
        assertCode(run(provider.getDownload("a3")), "-100");
        assertFalse(new File(app.getExternalFilesDir(null), "downloadsImages/a3").exists());
    }
}
