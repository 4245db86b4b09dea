/*
 * Exercises the downloads provider against a local PlatformApiServer started with a limit of 1.
 * Setup and a token come first, then an update subscription that prints every state change. Each
 * library call goes through call(), which waits for it and prints whether it completed or was
 * refused. Afterwards it prints the stored asset data, the tracking requests the server logged and
 * the headers of one of them. The server is stopped in a finally block even if a step throws.
 */
package com.telrorix.shield.downloads;

import static com.telrorix.shield.downloads.stub.PlatformApiServer.CLEAR_ASSET;
import static com.telrorix.shield.downloads.stub.PlatformApiServer.SECOND_ASSET;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.stub.PlatformApiServer;

import io.reactivex.rxjava3.core.Observable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.Map;

/**
 * Drives the downloads library the way the app's React Native module does, against the video
 * platform's API stand-in (PlatformApiServer, on 127.0.0.1), and prints what happens: setup and
 * token, a download by id up to DOWNLOADED, the list, pause and resume, one refused call and the
 * removal with the tracking calls the stand-in received.
 * Run with: mvn -q test -Dtest=DownloadsExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsExample extends DownloadsTestBase {

    /**
     * Set in run before any add, because addById reads poster URLs from it.
     */
    private PlatformApiServer api;

    @Test
    public void run() throws Exception {
        // The argument is the download limit, printed on the next line.
        api = new PlatformApiServer(1).start();
        try {
            print("platform API stand-in at " + api.baseUrl() + ", download limit 1");
            provider.setup(api.baseUrl(), "example-realm", "example-key", "device-1",
                    Map.of("X-App-Version", "1.0"));
            // The token comes from the same server that will check it. The callback only prints
            // when the library reports expiry.
            provider.setToken(api.issueToken(), () -> print("token expired"));
            print("setup and setToken done");
            // Subscribed before the first add so every update is printed. Progress is a fraction,
            // so 0.456 prints as 46%.
            provider.getDownloadsObservable().subscribe(update -> print("  update " + update.id + ": "
                    + update.state + " " + Math.round(update.progress * 100) + "%"));

            call("addDownload " + CLEAR_ASSET, addById(CLEAR_ASSET));
            // Blocks until an update reports CLEAR_ASSET as DOWNLOADED, so the listing below sees
            // the finished download.
            idleUntil(() -> updated(CLEAR_ASSET, DownloadState.DOWNLOADED));

            // Takes the first value the call emitted, the list of stored assets, and prints each
            // asset's fields.
            for (AssetData data : run(provider.getAllDownloads()).values().get(0)) {
                print("stored: " + data.getId() + " \"" + data.getTitle() + "\" " + data.getDownloadState()
                        + ", quality " + data.getQuality() + ", language " + data.getLanguage()
                        + ", downloadId " + data.getDownloadId());
                print("  images " + data.getImagesMap() + ", subtitles " + data.getSubtitlesMap());
            }

            call("pauseDownload " + CLEAR_ASSET, provider.pauseDownload(CLEAR_ASSET));
            call("resumeDownload " + CLEAR_ASSET, provider.resumeDownload(CLEAR_ASSET));
            // With CLEAR_ASSET still stored and the server's limit at 1, this second add is the
            // call where a refusal can show.
            call("addDownload " + SECOND_ASSET, addById(SECOND_ASSET));

            call("removeDownload " + CLEAR_ASSET, provider.removeDownload(CLEAR_ASSET));
            // Counts the stored assets again after the removal.
            print("downloads left: " + run(provider.getAllDownloads()).values().get(0).size());
            print("tracking calls the stand-in received:");
            for (PlatformApiServer.Tracking tracking : api.tracking()) {
                print("  " + tracking);
            }
            // Element 0 of the requests the server logged for the tracking path. Its headers show
            // what setup and setToken made the library send.
            PlatformApiServer.Received last = api.received("/api/v2/download/track/").get(0);
            print("with headers: Authorization=" + last.header("Authorization") + ", Realm=" + last.header("Realm")
                    + ", X-Device-Id=" + last.header("X-Device-Id") + ", X-App-Version=" + last.header("X-App-Version"));
        } finally {
            api.stop();
        }
    }

    /**
     * Always asks for high quality, English, Widevine and VTT subtitles. Only the id, title and
     * poster URL change with the asset.
     */
    private Observable<?> addById(String id) {
        return provider.addDownload(id, VideoQuality.HIGH, Locale.ENGLISH, "widevine", "Example " + id,
                "{\"from\":\"example\"}", Map.of("poster", api.posterUrl(id)), "vtt");
    }

    /**
     * Runs one call of the library to its end and prints how it ended.
     */
    private void call(String what, Observable<?> source) throws InterruptedException {
        // ignoreElements keeps only completion or error. doOnError prints a refusal, adding the
        // -212 code when the error carries it. onErrorComplete then turns that error into
        // completion, so a refused call never fails the example. test() subscribes, and finish
        // waits for the end.
        finish(source.ignoreElements().doOnComplete(() -> print(what + ": ok"))
                .doOnError(e -> print(what + ": refused" + (DiceShieldError.isOfCodes(e, "-212") ? " (-212)" : "")
                        + ", " + e.getMessage()))
                .onErrorComplete().toObservable().test());
    }

    private static void print(String line) {
        System.out.println("[downloads] " + line);
    }
}
