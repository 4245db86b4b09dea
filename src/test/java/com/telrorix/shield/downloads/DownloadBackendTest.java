/*
 * Exercises the download library against a local PlatformApiServer: headers sent, token expiry,
 * adds by id, removal tracking, licence renewal and the DRM key request. signIn passes setup and a
 * token to the provider. When the server rejects the token, the provider calls
 * Callback.onTokenExpired on the main thread and holds the request until setToken replays it. The
 * expired list records each callback, and awaitExpiries advances the paused main looper's clock so
 * the delayed callback can run. A fresh server is started before each test and stopped after it.
 */
package com.telrorix.shield.downloads;

import static com.telrorix.shield.downloads.stub.PlatformApiServer.CLEAR_ASSET;
import static com.telrorix.shield.downloads.stub.PlatformApiServer.DRM_ASSET;
import static com.telrorix.shield.downloads.stub.PlatformApiServer.LICENCE_PATH;
import static com.telrorix.shield.downloads.stub.PlatformApiServer.SECOND_ASSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.downloads.stub.PlatformApiServer;
import com.telrorix.shield.downloads.stub.PlatformApiServer.Received;
import com.telrorix.shield.downloads.stub.PlatformApiServer.Tracking;
import com.telrorix.shield.drm.entity.ActionToken;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Token expiry, adds by id, removal tracking, licence renewal and the DRM callback through the
 * video platform's API (its stand-in, PlatformApiServer).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadBackendTest extends DownloadsTestBase {

    /**
     * Recreated for each test, so received requests and tracking calls never carry over between
     * tests.
     */
    private PlatformApiServer api;
    /**
     * One entry per onTokenExpired: whether it ran on the main thread.
     */
    private final List<Boolean> expired = new CopyOnWriteArrayList<>();
    /**
     * The provider calls this on token expiry; recording the looper check lets tests assert both
     * how many times it ran and on which thread.
     */
    private final DownloadProvider.Callback callback =
            () -> expired.add(Looper.myLooper() == Looper.getMainLooper());

    @Before
    public void startApi() throws Exception {
        // The constructor argument 2 is the number of downloads held at once, which
        // addDownloadByIdGoesThroughTheBackend reaches with -212.
        api = new PlatformApiServer(2).start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void tokenExpiryParksRequestsUntilTheNextToken() throws Exception {
        provider.setup(api.baseUrl(), "realm", "key", "device-1", Map.of("X-Setup", "1"));
        provider.setToken(api.issueToken(), callback);
        provider.addHeaders(Map.of("X-Added", "2"));
        api.expireToken();

        // The first request reaches the server with the expired token, and its 401 sets off one
        // expiry callback.
        TestObserver<Ok> first = addById("nope-1").test();
        awaitExpiries(1);
        // Once an expiry is pending, later requests are held without being sent, as the empty
        // request list for nope-2 shows.
        TestObserver<Ok> second = addById("nope-2").test();
        idleFor(300);
        // Two held requests still give exactly one callback, and it ran on the main thread.
        assertEquals(List.of(true), expired);
        first.assertNotComplete().assertNoErrors();
        second.assertNotComplete().assertNoErrors();
        Received sent = api.received("/api/v2/download/vod/nope-1").get(0);
        assertEquals("Bearer token-1", sent.header("Authorization"));
        // The setup headers and those from addHeaders are sent together with the realm, API key
        // and device id.
        assertEquals(List.of("realm", "key", "device-1", "1", "2"), List.of(sent.header("Realm"),
                sent.header("x-api-key"), sent.header("X-Device-Id"), sent.header("X-Setup"), sent.header("X-Added")));
        assertTrue(api.received("/api/v2/download/vod/nope-2").isEmpty());

        // Both replay with the new token and headers; the stand-in has no such assets.
        provider.setHeaders(Map.of("X-Set", "3"));
        provider.setToken(api.issueToken(), callback);
        // After the new token, the first request fails for a reason other than a missing token,
        // because the server has no such asset.
        finish(first).assertError(e -> !DiceShieldError.isOfCodes(e, "-110"));
        finish(second).assertError(DiceShieldError.class);
        sent = api.received("/api/v2/download/vod/nope-2").get(0);
        assertEquals("Bearer token-2", sent.header("Authorization"));
        assertEquals("3", sent.header("X-Set"));
        assertNull(sent.header("X-Setup"));

        api.expireToken();
        TestObserver<Ok> third = addById("nope-3").test();
        awaitExpiries(2);
        // reset while a request is held ends it with -110, the same code as an add made with no
        // token set.
        provider.reset();
        assertCode(finish(third), "-110");
    }

    @Test
    public void addDownloadByIdGoesThroughTheBackend() throws Exception {
        // Before setup there is no base URL, which gives -109; after setup but with no token set,
        // the add gives -110.
        assertCode(run(addById(CLEAR_ASSET)), "-109");
        provider.setup(api.baseUrl(), "realm", "key", "device-1", null);
        assertCode(run(addById(CLEAR_ASSET)), "-110");
        provider.setToken(api.issueToken(), callback);

        run(addById(CLEAR_ASSET)).assertComplete();
        // The DOWNLOADED tracking call is sent after the download finishes, so the test waits for
        // it.
        idleUntil(() -> api.tracking().size() == 1);
        Tracking tracked = api.tracking().get(0);
        Received sent = api.received("/api/v2/download/vod/" + CLEAR_ASSET + "/HIGH/eng").get(0);
        assertEquals("DOWNLOADED", tracked.action);
        // The tracking call reuses the sessionId from the download request, and its downloadId is
        // the one stored on the row.
        assertEquals(sent.query("sessionId"), tracked.sessionId);
        AssetData data = download(CLEAR_ASSET);
        assertEquals(DownloadState.DOWNLOADED, data.getDownloadState());
        assertEquals(tracked.downloadId, data.getDownloadId());
        assertTrue(new File(data.getSubtitlesMap().get("en")).exists());

        // No licence can be granted here (no Widevine CDM), so the DRM asset fails with -104.
        assertCode(run(addById(DRM_ASSET)), "-104");
        // A failed DRM add also deletes the images it had already fetched.
        assertFalse(new File(app.getExternalFilesDir(null), "downloadsImages/" + DRM_ASSET).exists());
        // Two downloads held: the stand-in's limit.
        assertCode(run(addById(SECOND_ASSET)), "-212");
    }

    @Test
    public void removeDownloadTracksDeletionFirst() throws Exception {
        // Signing in also queues two successful tracking calls, which the test waits for before
        // removing anything.
        signIn(null);
        run(addById(CLEAR_ASSET)).assertComplete();
        run(addById(SECOND_ASSET)).assertComplete();
        idleUntil(() -> api.tracking().size() == 2);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // With the backend unreachable the DELETED tracking call cannot be sent, so removal is
        // refused with -211 and the row stays DOWNLOADED.
        provider.setup("http://127.0.0.1:" + closedPort, "realm", "key", "device-1", null);
        assertCode(run(provider.removeDownload(CLEAR_ASSET)), "-211");
        assertEquals(DownloadState.DOWNLOADED, download(CLEAR_ASSET).getDownloadState());

        // 401: queued, and the removal goes on; so does the next one while the token stays invalid.
        provider.setup(api.baseUrl(), "realm", "key", "device-1", null);
        api.expireToken();
        // A 401 does not block removal: the row is deleted and the tracking call is queued, so the
        // server's tracking count stays at 2.
        run(provider.removeDownload(CLEAR_ASSET)).assertComplete();
        assertCode(run(provider.getDownload(CLEAR_ASSET)), "-100");
        run(provider.removeDownload(SECOND_ASSET)).assertComplete();
        assertEquals(2, api.tracking().size());

        // The new token replays both queued DELETED calls, giving four in all.
        provider.setToken(api.issueToken(), callback);
        idleUntil(() -> api.tracking().size() == 4);
        assertTrue(api.tracking().subList(2, 4).stream().allMatch(t -> t.action.equals("DELETED")));
        // A further token sends nothing more, so the queue was emptied after the replay.
        provider.setToken(api.issueToken(), callback);
        idleFor(300);
        assertEquals(4, api.tracking().size());
    }

    @Test
    public void licenceRenewalChecksAccessAndReachesTheLicenceCode() throws Exception {
        signIn(null);
        // Licences are fetched off the main thread, and a failed one leaves no row behind, so the
        // add can be tried again.
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        String url = api.manifestUrl(DRM_ASSET);
        AssetSpec drm = new AssetSpec(DRM_ASSET, url, null, null, null, null, token(url, onMain));
        // Both adds fail with -104; the repeat gets -104 again rather than a duplicate code, which
        // shows no row was kept.
        assertCode(run(provider.addDownload(drm)), "-104");
        assertCode(run(provider.addDownload(drm)), "-104");
        // Renewal for an id with no stored row is refused with -108.
        assertCode(run(provider.renewLicense(spec("nope"))), "-108");

        // A DRM download whose licence was granted before (none can be here), as an add stores it.
        try (DownloadDatabase database = new DownloadDatabase(app)) {
            // Writes a DRM row directly, with a stored download id, so that renewal has a row to
            // start from.
            database.insertAsset(DRM_ASSET, null, null, url, url, "eng", "HIGH", 1.0, null, "dl-stored");
        }
        api.expireToken();
        // With the token expired, the renewal request is held until setToken is called, like the
        // adds in the first test.
        TestObserver<Ok> parked = provider.renewLicense(new AssetSpec(DRM_ASSET, url, null, null, null, null,
                token(url, onMain))).test();
        awaitExpiries(1);
        parked.assertNotComplete().assertNoErrors();
        provider.setToken(api.issueToken(), callback);
        assertCode(finish(parked), "-104");
        // The token's licence URL was read three times (two adds and one renewal), each off the
        // main thread.
        assertEquals(List.of(false, false, false), onMain);

        assertCode(run(provider.renewLicense(DRM_ASSET)), "-104");
        // Renewal by id sends the stored download id to the backend as the downloadId query
        // parameter.
        assertEquals("dl-stored", api.received("/api/v2/download/vod/" + DRM_ASSET).get(0).query("downloadId"));
        // No licence was stored, so there is none to read: it fails and publishes no expiry.
        run(provider.refreshExpiryDate(DRM_ASSET)).assertError(NullPointerException.class);
        assertTrue(updates.stream().noneMatch(update -> update.expiryDate != null));
    }

    @Test
    public void drmCallbackSendsExtraHeadersWithKeyRequests() {
        signIn(Map.of("X-Extra", "4"));
        // A single-byte key request gets no licence from the server, but the request still reaches
        // it carrying the extra header given at setup.
        HttpMediaDrmCallback drmCallback = provider.createHttpMediaDrmCallback(api.baseUrl() + LICENCE_PATH, null);
        assertThrows(MediaDrmCallbackException.class, () ->
                drmCallback.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[]{1}, "")));
        assertEquals("4", api.received(LICENCE_PATH).get(0).header("X-Extra"));
    }

    /**
     * A licence token that notes whether its licence server URL is read on the main thread.
     */
    private ActionToken token(String url, List<Boolean> onMain) {
        // The anonymous subclass records the calling looper each time the licence URL is read, and
        // the scheme it passes is what addDownload is given for DRM.
        return new ActionToken(DRM_ASSET, url, api.baseUrl() + LICENCE_PATH, "jwt", "widevine") {
            @Override
            public String getLicensingServerUrl() {
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
                return super.getLicensingServerUrl();
            }
        };
    }

    private void signIn(Map<String, String> headers) {
        provider.setup(api.baseUrl(), "realm", "key", "device-1", headers);
        provider.setToken(api.issueToken(), callback);
    }

    /**
     * The quality and locale passed here show up in the request path as HIGH and eng.
     */
    private Observable<Ok> addById(String id) {
        return provider.addDownload(id, VideoQuality.HIGH, Locale.ENGLISH, "widevine", "Title " + id, "{}",
                Map.of("poster", api.posterUrl(id)), "vtt");
    }

    /**
     * The callback is posted 100 ms ahead: the paused main looper's clock is moved on.
     */
    private void awaitExpiries(int count) throws InterruptedException {
        idleUntil(() -> {
            // Each check advances the paused main looper's clock by 100 ms, so the delayed
            // callback becomes due within a few rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return expired.size() == count;
        });
    }

    private void idleFor(long millis) throws InterruptedException {
        // Waits in wall-clock time while running the main looper, so that any requests the test
        // expects to stay unsent have had time to appear.
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }
}
