/*
 * Shared setup for the download tests. Before each test it clears the library's process-wide
 * singletons, starts an asset server holding a1, a2 and a3, and sets a connected mobile network.
 * It then builds a new provider and records every update it publishes. run, finish and idleUntil
 * wait while draining the Robolectric main looper, because results and callbacks are delivered
 * there; each has a 20 s limit. network sets the shadowed connectivity and calls the registered
 * callbacks itself so the library reacts.
 */
package com.telrorix.shield.downloads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.downloads.stub.AssetServer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A fresh library per test (the process-wide instances are dropped), an asset server with
 * assets a1..a3, a network, and waiting that drives the main looper. The library needs no more
 * of the app than a plain Application.
 */
@Config(application = Application.class)
public abstract class DownloadsTestBase {

    protected Application app;
    protected AssetServer assets;
    protected DownloadProvider provider;
    /**
     * Receives every update the provider publishes from the start of the test; updated() searches
     * this list.
     */
    protected final List<DownloadUpdateInfo> updates = new CopyOnWriteArrayList<>();

    @Before
    public void setUpProvider() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing each static instance field makes getInstance build a new object, so download
        // state cannot leak from one test into the next.
        for (Class<?> c : new Class<?>[]{DownloadProviderImpl.class, DlmWrapper.class}) {
            java.lang.reflect.Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        DownloadService.clearDownloadManagerHelpers();
        assets = new AssetServer().start();
        for (String name : new String[]{"a1", "a2", "a3"}) {
            assets.addAsset(name, "");
        }
        // The default network is connected mobile, which is metered; tests that need something
        // else call network again.
        network(true, false);
        provider = DownloadProviderImpl.getInstance(app);
        // Subscribing before any download is added means no update is missed.
        provider.getDownloadsObservable().subscribe(updates::add);
    }

    @After
    public void tearDownProvider() {
        // Releases the download manager that this test's instance created, before the next test
        // builds a new one.
        DlmWrapper.getInstance(app).getDownloadManager().release();
        assets.stop();
    }

    /**
     * Clear asset with a poster and English subtitles.
     */
    protected AssetSpec spec(String id) {
        // LinkedHashMap keeps the order the entries were put in; with a null action token the spec
        // describes a clear asset.
        Map<String, String> images = new LinkedHashMap<>();
        images.put("poster", assets.url("/" + id + "/poster.png"));
        Map<String, String> subtitles = new LinkedHashMap<>();
        subtitles.put("en", assets.url("/" + id + "/en.vtt"));
        return new AssetSpec(id, assets.url("/" + id + "/manifest.mpd"), "Title " + id, "extra " + id,
                images, subtitles, null);
    }

    /**
     * Subscribes and drives the main looper until the source ends.
     */
    protected <T> TestObserver<T> run(Observable<T> source) throws InterruptedException {
        return finish(source.test());
    }

    protected <T> TestObserver<T> finish(TestObserver<T> observer) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The await is short so that work posted to the main looper keeps running between checks;
        // without the idle, results posted there would never arrive.
        while (!observer.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // A last idle runs anything posted as the Observable ended, such as update callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return observer;
    }

    protected static void assertCode(TestObserver<?> observer, String code) {
        observer.assertError(e -> DiceShieldError.isOfCodes(e, code));
    }

    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to work, since the condition may depend on
            // them and not only on the looper.
            Thread.sleep(5);
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    protected boolean updated(String id, DownloadState state) {
        return updates.stream().anyMatch(u -> u.id.equals(id) && u.state == state);
    }

    protected AssetData download(String id) throws InterruptedException {
        // values().get(0) throws if the lookup emitted nothing, for example when it failed.
        return run(provider.getDownload(id)).values().get(0);
    }

    /**
     * Sets the active network (validated when connected; Wi-Fi is unmetered, mobile metered) and
     * tells the network callbacks.
     */
    protected void network(boolean connected, boolean wifi) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, connected));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (connected) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // The validated capability is added only when connected, and the same capabilities object
        // is attached to the active network and then sent to each callback.
        shadow.setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), capabilities);
        }
    }
}
