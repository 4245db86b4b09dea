/*
 * Downloads DASH assets for offline play. It asks the backend for a playback URL and DASH info,
 * prepares the manifest, fetches a Widevine offline license, queues the media request through
 * addDownloadRequest, and saves image and subtitle files next to a database row. Public calls
 * return RxJava Observables that move between the main thread, io and a single-thread background
 * scheduler that runs backend work in order. Requests made while no valid token is held are parked
 * in licenseRequests and mediaRequests, and tracking calls refused for the token are queued in
 * logQueue; setToken replays both. Progress, state and expiry changes go out on downloadUpdates,
 * and setup plus setToken must come before any backend call, or checkApiReady fails with -109 or
 * -110.
 */
package com.telrorix.shield.downloads;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.collection.ArrayMap;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

import com.telrorix.shield.downloads.dash.DashManifestHelper;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.downloads.logging.LogQueueItem;
import com.telrorix.shield.downloads.logging.LogQueueManager;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.drm.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link DownloadProviderBase} containing its main logic.
 */
public class DownloadProviderImpl extends DownloadProviderBase {

    private static final String TAG = "DownloadProviderImpl";

    /**
     * Process-wide instance created lazily by getInstance; once set, contexts passed to later
     * calls are ignored.
     */
    private static DownloadProvider instance = null;

    /**
     * Holds one row per asset: state, progress, quality, language, backend downloadId, Base64
     * license, expiry and local file paths.
     */
    private final DownloadDatabase database;
    /**
     * Built once with no transfer listener; every DashDownloadHelper, for adding and for license
     * renewal, prepares its manifest through it.
     */
    private final DataSource.Factory dataSourceFactory;
    /**
     * Shared by backend calls and image or subtitle downloads. Calls go through
     * FirebasePerfOkHttpClient.execute, which blocks until the response arrives, so every caller
     * runs on io or the background scheduler.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Tracking actions that could not be sent; setToken sends them again and removes those that
     * succeed.
     */
    private final LogQueueManager logQueue;

    /**
     * Ids with an add in progress, guarded by synchronizing on the set itself. reserveDownload
     * adds an id and releasePendingId removes it, and a second add of the same id meanwhile fails
     * with -101.
     */
    private final Set<String> pendingDownloadIds = new HashSet<>();

    /**
     * Backend settings from setup; hasCredentials needs the base URL, realm and key to be
     * non-empty, and deviceId is optional.
     */
    private String apiBaseUrl;
    private String realm;
    private String apiKey;
    private String deviceId;
    /**
     * Replaced by setToken; a null or empty value counts as no token for hasApiToken.
     */
    private String apiToken;
    /**
     * True from a non-empty setToken until notifyTokenExpired sees a 401 for that same token.
     * While false, loadMediaInfo, checkAccess and logDownloadAction send nothing.
     */
    private boolean tokenValid;
    /**
     * Called at most once per expired token, on the main thread, by notifyTokenExpired.
     */
    private DownloadProvider.Callback tokenCallback;
    /**
     * Access result read from the access-check reply; only GRANTED lets a license renewal
     * continue.
     */
    private enum AccessLevel {
        DENIED, GRANTED, UNKNOWN;

        /**
         * Exact, case-sensitive match on the constant name, so "granted", null, empty or any other
         * text gives UNKNOWN.
         */
        static AccessLevel fromString(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (AccessLevel level : values()) {
                    if (level.name().equals(value)) {
                        return level;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * A backend request that could not run for lack of a valid token. It keeps the emitter so a
     * later setToken can finish it, or reset can fail it with -110.
     */
    private abstract static class PendingRequest<T> {
        final ObservableEmitter<T> emitter;

        PendingRequest(ObservableEmitter<T> emitter) {
            this.emitter = emitter;
        }
    }

    /**
     * Parked access check from renewLicense(AssetSpec), stored in licenseRequests under the asset
     * id.
     */
    private static class LicenseRequest extends PendingRequest<Ok> {
        final AssetSpec spec;

        LicenseRequest(AssetSpec spec, ObservableEmitter<Ok> emitter) {
            super(emitter);
            this.spec = spec;
        }
    }

    /**
     * Parked media-info call that keeps every argument loadMediaInfo needs, so setToken can replay
     * it unchanged.
     */
    private static class MediaInfoRequest extends PendingRequest<MediaInfo> {
        final String id;
        final VideoQuality quality;
        final Locale locale;
        final String subtitleFormat;
        final String sessionId;
        final String downloadId;

        MediaInfoRequest(String id, VideoQuality quality, Locale locale, String subtitleFormat,
                         String sessionId, String downloadId, ObservableEmitter<MediaInfo> emitter) {
            super(emitter);
            this.id = id;
            this.quality = quality;
            this.locale = locale;
            this.subtitleFormat = subtitleFormat;
            this.sessionId = sessionId;
            this.downloadId = downloadId;
        }
    }

    /**
     * Parked requests keyed by asset id. Each entry leaves its map in the doFinally of the stream
     * that put it there; ConcurrentHashMap lets setToken and reset iterate while other threads add
     * or remove entries.
     */
    private final Map<String, LicenseRequest> licenseRequests = new ConcurrentHashMap<>();
    private final Map<String, MediaInfoRequest> mediaRequests = new ConcurrentHashMap<>();

    /**
     * Progress, state and expiry changes for all assets. A PublishSubject keeps no history, so
     * subscribers see only events sent after they subscribe.
     */
    private final PublishSubject<DownloadUpdateInfo> downloadUpdates = PublishSubject.create();
    private final PublishSubject<String> globalEvents = PublishSubject.create();

    /**
     * One thread, so access checks, media-info loads and queue replays never overlap and run in
     * the order they were submitted.
     */
    private final Scheduler backgroundScheduler = Schedulers.from(Executors.newFixedThreadPool(1));

    /**
     * Posts to the main thread: the token-expired callback and expiry updates found off the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Extra headers sent with every backend request, license request and DRM key request.
     * setHeaders replaces the whole set; addHeaders merges, and new values win. Guarded by
     * synchronizing on the map itself, as background requests read it.
     */
    private final Map<String, String> headers = new ArrayMap<>(10);

    /**
     * Tracking session id per asset id, guarded by synchronizing on the map; reset clears it.
     */
    private final Map<String, String> sessionIds = new HashMap<>();

    /**
     * Private; getInstance is the entry point. When an Application can be reached from the
     * context, it also listens for the app coming back from the background.
     */
    private DownloadProviderImpl(Context context) {
        super(context);

        this.database = new DownloadDatabase(context);
        this.dataSourceFactory = DlmWrapper.getInstance(context).buildDataSourceFactory(null);
        this.logQueue = new LogQueueManager(context);

        Application application = findApplication(context);
        if (application != null) {
            registerForegroundListener(application);
        }
    }

    /**
     * foregroundRetries counts checks after the first; every path that stops checking sets it back
     * to 0.
     */
    private final Handler foregroundHandler = new Handler(Looper.getMainLooper());
    private int foregroundRetries = 0;

    /**
     * Asks the download service to refresh its foreground state once this process is in the
     * foreground. If not yet, it checks again after one second, up to three more times: the first
     * call moves retries 0→1, then 1→2, then 2→3, and a fourth miss finds 3, gives up and resets.
     */
    private void checkForegroundState(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager or a process list there is nothing to check, so it stops at
        // once.
        if (am == null) {
            foregroundRetries = 0;
            return;
        }

        List<ActivityManager.RunningAppProcessInfo> info = am.getRunningAppProcesses();
        if (info == null || info.isEmpty()) {
            foregroundRetries = 0;
            return;
        }

        // Lower importance values are more important. Index 0 is taken as this app's process.
        if (info.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            foregroundRetries = 0;
            DownloadService.sendRefreshForeground(context, DownloadService.class);
        } else if (foregroundRetries < 3) {
            foregroundRetries++;
            foregroundHandler.postDelayed(() -> checkForegroundState(context), 1000);
        } else {
            foregroundRetries = 0;
        }
    }

    /**
     * Get instance of this class.
     *
     * @param context application context.
     * @return instance of this class.
     */
    public static DownloadProvider getInstance(Context context) {
        // No locking here; the first context given creates the instance and later calls return
        // that same one.
        if (instance == null) {
            instance = new DownloadProviderImpl(context);
        }
        return instance;
    }

    @Override
    public void setup(String apiBaseUrl, String realm, String apiKey, String deviceId, Map<String, String> headers) {
        Log.d(TAG, "Download setup.");

        this.apiBaseUrl = apiBaseUrl;
        this.realm = realm;
        this.apiKey = apiKey;
        this.deviceId = deviceId;

        // A null map leaves the current extra headers as they are; a non-null one replaces all of
        // them.
        if (headers != null) {
            setHeaders(headers);
        }
    }

    @Override
    public void setWiFiOnlyDownloads(boolean loadOnlyWiFi) {
        setWiFiOnly(loadOnlyWiFi);
    }

    @Override
    public void setToken(String accessToken, DownloadProvider.Callback callback) {
        final boolean hasToken;
        // Token, callback and validity change together under the same lock notifyTokenExpired
        // takes, so a 401 check never sees a new token with an old validity flag.
        synchronized (this) {
            this.apiToken = accessToken;
            this.tokenCallback = callback;
            hasToken = tokenValid = !TextUtils.isEmpty(accessToken);
        }

        // A null or empty token only clears; parked requests stay parked and the log queue is not
        // retried.
        if (!hasToken) {
            return;
        }

        // Replays parked requests on the background scheduler, license checks first and then
        // media-info loads, skipping those whose subscriber is gone. A replay that again finds no
        // valid token or gets a 401 just leaves its entry in the map for the next setToken.
        final Observable<Object> licenseRestoreStream = Observable.just("")
                .observeOn(backgroundScheduler)
                .flatMap(initial ->
                        Observable.<PendingRequest<?>>fromIterable(licenseRequests.values())
                                .concatWith(Observable.fromIterable(mediaRequests.values()))
                                .filter(p -> !p.emitter.isDisposed())
                                .doOnNext(p -> {
                                    if (p instanceof LicenseRequest) {
                                        LicenseRequest request = (LicenseRequest) p;
                                        checkAccess(request.spec, request.emitter);
                                    } else if (p instanceof MediaInfoRequest) {
                                        MediaInfoRequest request = (MediaInfoRequest) p;
                                        loadMediaInfo(request.id, request.quality, request.locale, request.subtitleFormat, request.sessionId, request.downloadId, request.emitter);
                                    }
                                })
                );

        // Fire and forget: nothing waits for the replay, and errors are only logged.
        licenseRestoreStream
                .subscribe(t -> { }, error -> Log.d(TAG, "Error during queue restore", error));

        // Sends each queued tracking action with the new token. Successes are removed from the
        // queue; failures stay for the next setToken.
        final Observable<Ok> loggingQueueRestoreStream = Observable.just("")
                .observeOn(backgroundScheduler)
                .flatMap(initial ->
                        Observable.fromIterable(logQueue.getLogQueue().items)
                                .flatMap(item -> {
                                    // logDownloadAction never throws, so one failed item does not
                                    // stop the others.
                                    LogResult logResult = logDownloadAction(accessToken, item.downloadId, item.sessionId, item.action);
                                    if (logResult.succeeded) {
                                        logQueue.remove(item);
                                    }
                                    Log.d(TAG, "Logging from log queue " + item.action + " for id: " + item.downloadId + " Succeed: " + logResult.succeeded);
                                    return Observable.just(new Ok());
                                })
                );

        loggingQueueRestoreStream
                .subscribe(t -> { }, error -> Log.d(TAG, "Error during logging queue restore", error));
    }

    @Override
    public void addHeaders(Map<String, String> newHeaders) {
        synchronized (headers) {
            headers.putAll(newHeaders);
        }
    }

    @Override
    public void setHeaders(Map<String, String> newHeaders) {
        synchronized (headers) {
            headers.clear();
            headers.putAll(newHeaders);
        }
    }

    @Override
    public void reset() {
        /* Reset access token. */
        setToken(null, null);

        // Parked entries are not removed here; each leaves its map in the doFinally of its own
        // stream once this onError ends it.
        final DiceShieldError error = new DiceShieldError("-110", "The operation has been canceled.");
        final Observable<?> requestsStream = Observable.just("")
                .observeOn(backgroundScheduler)
                .flatMap(stub ->
                        Observable.<PendingRequest<?>>fromIterable(licenseRequests.values())
                                .concatWith(Observable.fromIterable(mediaRequests.values()))
                                .filter(p -> !p.emitter.isDisposed())
                                .map(p -> p.emitter)
                                .doOnNext(e -> e.onError(error))
                )
                .doOnComplete(this::clearSessionIds);

        // doOnComplete clears the session ids only after every parked request has been failed.
        requestsStream.subscribe(o -> {}, t -> Log.d(TAG, "Error during queue restore", t));
    }

    @Override
    public void startService() {
        startDownloadService();
    }

    @Override
    public HttpMediaDrmCallback createHttpMediaDrmCallback(String url, TransferListener transferListener) {
        // Key requests report to transferListener. The extra headers are copied onto the callback
        // as they are now, so later setHeaders or addHeaders calls do not reach this callback.
        HttpDataSource.Factory dataSourceFactory = DlmWrapper.getInstance(context)
                .buildHttpDataSourceFactory(transferListener);
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(url, dataSourceFactory);

        synchronized (headers) {
            if (!headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    if (value != null) {
                        drmCallback.setKeyRequestProperty(key, value);
                    }
                }
            }
        }

        return drmCallback;
    }

    @Override
    public Observable<ActionToken> getOfflineActionToken(String id) {
        // Wraps the stored Base64 offline license in a widevine ActionToken; an unknown id fails
        // with -100 from getDownload.
        return getDownload(id)
                .map(assetData -> new ActionToken("widevine", assetData.getOfflineLicense()));
    }

    @Override
    public Observable<Ok> updateExtraData(String id, String extraData) {
        // Lookup and write run on the main thread; for an unknown id nothing is written and the
        // stream fails with -100.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(stub ->
                        Observable.<Ok>create(emitter -> {
                            if (findDownloadById(id) == null) {
                                emitter.onError(new DiceShieldError("-100", "Download with id = " + id + " does not exist"));
                            } else {
                                database.updateExtraData(id, extraData);
                                emitter.onNext(new Ok());
                                emitter.onComplete();
                            }
                        })
                );
    }

    @Override
    public Observable<DownloadUpdateInfo> getDownloadsObservable() {
        return downloadUpdates;
    }

    @Override
    public Observable<String> getGlobalEventObservable() {
        return globalEvents;
    }


    @Override
    void publishGlobalEvent() {
        if (globalEvents != null) {
            // "-117" is the only value this provider sends on the global stream.
            globalEvents.onNext("-117");
        }
    }

    @Override
    public Observable<List<AssetData>> getDownloads(DownloadState state) {
        // Observable.just takes its value when called, so the query runs now on the caller's
        // thread and subscribers get a snapshot from that moment; subscribeOn only moves the
        // emission to the main thread.
        return Observable.just(database.queryDownloads(Collections.singletonList(state), true)).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<List<AssetData>> getAllDownloads() {
        return Observable.just(database.queryDownloads(null, true)).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<AssetData> getDownload(String id) {
        // Unlike getDownloads, the lookup runs at subscription time, on the main thread.
        return Observable.<AssetData>create(emitter -> {
            AssetData result = findDownloadById(id);
            if (result != null) {
                emitter.onNext(result);
                emitter.onComplete();
            } else {
                emitter.onError(new DiceShieldError("-100", "No download for id = " + id));
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Reports a finished download in the background; id here is the backend downloadId. Nothing is
     * sent when it is null or when credentials or the token are missing.
     */
    private void logDownloadAdded(String id, String sessionId) {
        Log.d(TAG, "Logging download add to BE.");
        if (id != null && hasCredentials() && hasApiToken()) {
            Observable.fromCallable(() -> {
                LogResult logResult = logDownloadAction(apiToken, id, sessionId, LogQueueItem.DownloadAction.DOWNLOADED);
                // Only a token failure, including one skipped because tokenValid is false, is
                // queued for setToken; other failures are logged and dropped.
                if (!logResult.succeeded && logResult.error instanceof DiceUnauthorizedException) {
                    logQueue.add(new LogQueueItem(id, sessionId, LogQueueItem.DownloadAction.DOWNLOADED));
                }

                return Observable.just(new Ok());
            })
                .subscribeOn(Schedulers.io())
                .subscribe(result -> Log.d(TAG, "Logging download add succeeded."),
                        throwable -> Log.d(TAG, "Logging downloaded add failed for downloadId = " + id + ", sessionId = " + sessionId, throwable));
        } else {
            Log.d(TAG, "Logging download add skipped, missing api token.");
        }
    }

    /**
     * Reports a deletion before removeDownload deletes anything locally. Only DOWNLOADED assets
     * with a backend downloadId are reported; unknown ids, other states and assets added from a
     * spec succeed without a call. 401 and offline failures are queued and count as success, so
     * the local removal goes ahead. Any other failure, or missing credentials or token, fails
     * with -211, and the local removal is then not done.
     */
    private Observable<Ok> logDownloadRemoval(String id, String sessionId) {
        Log.d(TAG, "Logging download removal to BE.");

        // Looked up before any local change, since removeDownload deletes the row only after this
        // emits.
        AssetData assetData = findDownloadById(id);

        if (assetData == null) {
            Log.d(TAG, "No download asset found for: " + id);
            return Observable.just(new Ok());
        }

        String downloadId = assetData.getDownloadId();

        if (assetData.getDownloadState() != DownloadState.DOWNLOADED) {
            Log.d(TAG, "Logging download removal skip - not in downloaded state.");
            return Observable.just(new Ok());
        }

        if (downloadId == null) {
            Log.d(TAG, "Logging download removal skip - no backend download id.");
            return Observable.just(new Ok());
        }

        if (hasCredentials() && hasApiToken()) {
            return Observable.fromCallable(() -> {
                // Runs on the subscriber's thread, which is io when called from removeDownload.
                LogResult logResult = logDownloadAction(apiToken, downloadId, sessionId, LogQueueItem.DownloadAction.DELETED);
                if (!logResult.succeeded) {
                    if (logResult.error instanceof DiceUnauthorizedException) {
                        Log.d(TAG, "Logging download removal failed, token expired.");
                        logQueue.add(new LogQueueItem(downloadId, sessionId, LogQueueItem.DownloadAction.DELETED));
                        return new Ok();
                    } else if (logResult.error instanceof UnknownHostException) {
                        Log.d(TAG, "Logging download removal failed, device is offline.");
                        logQueue.add(new LogQueueItem(downloadId, sessionId, LogQueueItem.DownloadAction.DELETED));
                        return new Ok();
                    } else {
                        Log.d(TAG, "Logging download removal failed.");
                        // An exception thrown in fromCallable becomes onError, which stops
                        // removeDownload before the local delete.
                        throw new DiceShieldError("-211", logResult.getErrorMessage());
                    }
                }
                Log.d(TAG, "Logging download removal succeeded.");
                return new Ok();
            });
        } else {
            Log.d(TAG, "Logging download removal failed, missing api token.");
            DiceShieldError error = new DiceShieldError("-211", "Missing api token.");
            return Observable.error(error);
        }
    }

    private boolean hasCredentials() {
        return !TextUtils.isEmpty(apiBaseUrl) && !TextUtils.isEmpty(realm) && !TextUtils.isEmpty(apiKey);
    }

    /**
     * Checks presence only; a token rejected with 401 still passes here and is caught through
     * tokenValid.
     */
    private boolean hasApiToken() {
        return !TextUtils.isEmpty(apiToken);
    }

    @Override
    public Observable<Ok> addDownload(AssetSpec spec) {
        // Adds an asset whose URL and action token the caller already has, with no backend or
        // token check. The Wi-Fi and pause checks and the reservation run on the main thread;
        // quality, language and backend downloadId are stored as null, and downloadAssetFlow
        // releases the reservation when it ends.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(stub ->
                        Observable.<Ok>create(emitter -> {
                            if (checkDownloadAllowed(emitter)) {
                                reserveDownload(spec.getId(), emitter);
                            }
                        })
                )
                .flatMap(result -> downloadAssetFlow(spec, null, null, null));
    }

    @Override
    public Observable<Ok> addDownload(String id, VideoQuality quality, Locale language, String drmScheme, String title, String extradata, Map<String, String> images, String subtitleFormat) {
        // Each add gets a fresh session id; updateProgress reads it back when the download
        // finishes.
        String assetSessionId = getOrCreateSessionId(id, true);
        // Only a call that reserved the id releases it; a refused one leaves the reservation alone.
        final AtomicBoolean reserved = new AtomicBoolean();
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(stub ->
                        Observable.<Ok>create(emitter -> {
                            if (checkApiReady(emitter) && checkDownloadAllowed(emitter)) {
                                reserveDownload(id, emitter);
                            }
                        })
                )
                .doOnNext(result -> reserved.set(true))
                .flatMap(result -> requestMediaInfo(id, quality, language, subtitleFormat, assetSessionId, null))
                .flatMap(mediaInfo -> {
                    ActionToken actionToken = null;
                    // DRM is set up only when both the DRM URL and token came back non-empty;
                    // otherwise the spec has no action token and startDownload fetches no license.
                    if (!TextUtils.isEmpty(mediaInfo.drmUrl) && !TextUtils.isEmpty(mediaInfo.drmToken)) {
                        actionToken = new ActionToken(mediaInfo.id, mediaInfo.url, mediaInfo.drmUrl, mediaInfo.drmToken, drmScheme);
                    }

                    AssetSpec spec = new AssetSpec(
                            mediaInfo.id,
                            mediaInfo.url,
                            title,
                            extradata,
                            images,
                            mediaInfo.subtitles,
                            actionToken
                    );

                    // The backend downloadId from the playback call is stored on the row and later
                    // used for tracking and license renewal.
                    return downloadAssetFlow(spec, quality, language, mediaInfo.getDownloadId());
                })
                .doFinally(() -> {
                    // downloadAssetFlow also releases the id and removing an absent entry from a
                    // HashSet does nothing, so this covers failures before that flow starts, such
                    // as a media-info error.
                    if (reserved.get()) {
                        releasePendingId(id);
                    }
                });
    }

    /**
     * Outcome of one tracking call. A call skipped because tokenValid was false carries a
     * DiceUnauthorizedException, so callers queue the item as after a 401.
     */
    private static class LogResult {
        final boolean succeeded;
        final Throwable error;

        public LogResult(boolean succeeded, Throwable error) {
            this.succeeded = succeeded;
            this.error = error;
        }

        /**
         * Supplies the -211 message; falls back to "Unknown" when there is no error.
         */
        public String getErrorMessage() {
            if (error != null) {
                return error.getMessage();
            }
            return "Unknown";
        }
    }

    /**
     * POSTs {"action", "sessionId"} to <base>/api/v2/download/track/<downloadId> and never throws.
     * It succeeds only on a 2xx response. A 401 also marks the token expired, and its exception
     * comes back as error. Nothing is sent while tokenValid is false, and that comes back as a 401.
     */
    private LogResult logDownloadAction(String accessToken, String downloadId, String sessionId, LogQueueItem.DownloadAction action) {
        boolean succeeded = false;
        Throwable error = null;

        if (tokenValid) {
            try {
                // downloadId is placed in the path as is, without URL encoding.
                String url = String.format(Locale.US, "%s/api/v2/download/track/%s", apiBaseUrl, downloadId);

                JSONObject json = new JSONObject();
                json.put("action", action.name());
                json.put("sessionId", sessionId);

                // true adds X-Device-Id when one is set, on top of the auth and extra headers.
                Request.Builder builder = buildRequest(url, accessToken, true)
                        .post(RequestBody.create(
                                MediaType.parse("application/json; charset=utf-8"),
                                json.toString()
                        ));

                try (Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(builder.build()))) {
                    if (!response.isSuccessful()) {
                        Log.d(TAG, "Can't log download: action = " + action.name() + ", downloadId = " + downloadId + ", sessionId = " + sessionId);
                        // A 401 throws DiceUnauthorizedException here, so the generic -1 error
                        // below covers only other codes.
                        handleUnauthorized(response, accessToken);
                        throw new DiceShieldError("-1", "Logging response is not successful.");
                    }
                }

                succeeded = true;
            } catch (Exception e) {
                Log.e(TAG, "Exception during logging download request", e);
                error = e;
            }
        } else {
            error = new DiceUnauthorizedException("Token expired.");
        }

        return new LogResult(succeeded, error);
    }

    @Override
    public Observable<Ok> pauseAllDownloads() {
        // Pausing runs on the main thread; subscribeOn(io) affects only the initial just. A
        // DiceShieldError from pauseAll is passed on as the stream's error.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(stub ->
                        Observable.<Ok>create(emitter -> runGuardedAction(emitter, this::pauseAll))
                ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> resumeAllDownloads() {
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(stub ->
                        Observable.<Ok>create(emitter -> {
                            // When isWifiConnected returns false, resume is refused with -116 and
                            // resumeAll is not called.
                            if (isWifiConnected()) {
                                runGuardedAction(emitter, this::resumeAll);
                            } else {
                                emitter.onError(new DiceShieldError("-116", "Download limited to WiFi network only"));
                            }
                        })
                ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> pauseDownload(String id) {
        // An unknown id fails with -100. No state is passed, so no update is published for pause
        // or resume.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(stub ->
                        Observable.<Ok>create(emitter -> runDownloadAction(id, emitter, assetData -> pause(id)))
                ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> resumeDownload(String id) {
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(stub ->
                        Observable.<Ok>create(emitter -> runDownloadAction(id, emitter, assetData -> resume(id)))
                ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> removeDownload(final String id) {
        Log.d(TAG, "Remove download initiated.");

        // A new session id only for this DELETED report, separate from the one used when the asset
        // was added.
        final String sessionId = newSessionId();
        // The backend is told first; only if that emits Ok does the stop, row delete and file
        // cleanup run on the main thread, followed by a NOT_DOWNLOADED update at progress 0.
        return Observable.just("")
                .flatMap(stub -> logDownloadRemoval(id, sessionId))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(result ->
                        Observable.<Ok>create(emitter -> {
                            AssetDataAction deleteAction = assetData -> {
                                stopAndRemoveDownload(assetData);
                                // Deletes the local paths stored on the row; deleteFileList then
                                // tries to remove the asset folder.
                                deleteMapFiles(assetData.getImagesMap());
                                deleteMapFiles(assetData.getSubtitlesMap());
                            };

                            runDownloadActionWithState(id, emitter, deleteAction, 0.0, DownloadState.NOT_DOWNLOADED);
                        })
                ).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> cancelAllDownloads() {
        // The rows in DOWNLOADING or PAUSED are read when this is called. Each is stopped and
        // removed with its files, with no backend report, unlike removeDownload, and
        // NOT_DOWNLOADED at 0 is published for it even when removal threw.
        return Observable.fromIterable(database.queryDownloads(Arrays.asList(DownloadState.DOWNLOADING, DownloadState.PAUSED), true))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(asset ->
                        Observable.<Ok>create(emitter -> {
                            runGuardedAction(emitter, () -> {
                                stopAndRemoveDownload(asset);
                                deleteMapFiles(asset.getImagesMap());
                                deleteMapFiles(asset.getSubtitlesMap());
                            });

                            if (downloadUpdates != null) {
                                downloadUpdates.onNext(new DownloadUpdateInfo(asset.getId(), 0.0, DownloadState.NOT_DOWNLOADED));
                            }
                        } )
                ).subscribeOn(Schedulers.io());
    }

    /**
     * Writes progress and state, reports DOWNLOADED to the backend, then publishes. A failed
     * database write is only logged, and the update still goes out.
     */
    @Override
    void updateProgress(String id, DownloadState state, Double progress, Throwable error) {
        try {
            database.updateProgress(id, progress, state);
        } catch (Exception e) {
            Log.e(TAG, "updateProgress() ", e);
        }

        if (state == DownloadState.DOWNLOADED) {
            AssetData assetData = findDownloadById(id);
            if (assetData != null) {
                // recreate false keeps the session id made by addDownload; if there is none, for
                // example after reset cleared them, a new one is made here.
                logDownloadAdded(assetData.getDownloadId(), getOrCreateSessionId(id, false));
            }
        }

        if (downloadUpdates != null) {
            // Only ERROR updates carry the throwable.
            if (state == DownloadState.ERROR) {
                downloadUpdates.onNext(new DownloadUpdateInfo(id, progress, state, null, error));
            } else {
                downloadUpdates.onNext(new DownloadUpdateInfo(id, progress, state));
            }
        }
    }

    @Override
    public Observable<Ok> refreshExpiryDate(String id) {
        // map runs on the main thread, where getDownload emits; an unknown id fails with -100
        // before anything is read.
        return getDownload(id)
                .map(assetData -> {
                    refreshLicenseExpiry(assetData);
                    return new Ok();
                });
    }

    @Override
    public Observable<Ok> renewLicense(AssetSpec spec) {
        // The access check runs on the background scheduler. Without a valid token it is parked
        // and finished later by setToken. GRANTED continues to fetchLicenseAndStore; DENIED or
        // UNKNOWN fails with -108.
        return Observable.just("")
                .observeOn(backgroundScheduler)
                .flatMap(stub ->
                        Observable.<Ok>create(emitter -> {
                            if (checkApiReady(emitter)) {
                                if (!checkAccess(spec, emitter)) {
                                    // Parked under the asset id, so a later renewal for the same
                                    // id replaces this entry.
                                    licenseRequests.put(spec.getId(), new LicenseRequest(spec, emitter));
                                }
                            }
                        })
                )
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(result -> fetchLicenseAndStore(spec))
                .doFinally(() -> {
                    Log.d(TAG, "renewLicense() finished id: " + spec.getId());
                    // Runs on error, completion and disposal alike, so a later setToken does not
                    // replay a finished renewal.
                    licenseRequests.remove(spec.getId());
                });
    }

    @Override
    public Observable<Ok> renewLicense(String id) {
        // Rebuilds the request from the stored row: stored quality, language and backend
        // downloadId go back to the backend with a fresh session id.
        final String sessionId = newSessionId();
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(stub -> {
                    AssetData asset = findDownloadById(id);
                    if (asset == null) {
                        return Observable.error(new DiceShieldError(
                                "-100", "Download with id = " + id + " does not exist"));
                    } else {
                        try {
                            // A stored quality that is not a VideoQuality name fails with -1
                            // instead of escaping the stream.
                            VideoQuality quality = VideoQuality.valueOf(asset.getQuality());
                            // The stored language is the ISO3 code written by startDownload, and a
                            // Locale built from a three-letter code gives that same code back in
                            // requestPlaybackUrl.
                            Locale locale = new Locale(asset.getLanguage());
                            return requestMediaInfo(id, quality, locale,
                                    null, sessionId, asset.getDownloadId());
                        } catch (IllegalArgumentException e) {
                            return Observable.error(new DiceShieldError("-1", e));
                        }
                    }
                })
                .map(mediaInfo -> new AssetSpec(
                        mediaInfo.id,
                        mediaInfo.url,
                        null,
                        null,
                        null,
                        null,
                        new ActionToken(
                                mediaInfo.id,
                                mediaInfo.url,
                                mediaInfo.drmUrl,
                                mediaInfo.drmToken,
                                Utils.DRM_SCHEME
                        )
                ))
                .flatMap(this::fetchLicenseAndStore);
    }

    /**
     * Acts only if the 401 came for the token still in use and still marked valid, so several 401s
     * for one token, or one for a replaced token, fire the callback at most once. The callback is
     * posted to the main thread 100 ms later, outside the lock.
     */
    private void notifyTokenExpired(String token) {
        final DownloadProvider.Callback callback;
        synchronized (this) {
            if (tokenValid && TextUtils.equals(token, apiToken)) {
                tokenValid = false;
                callback = tokenCallback;
            } else {
                callback = null;
            }
        }

        if (callback != null) {
            mainHandler.postDelayed(callback::onTokenExpired, 100);
        }
    }

    private void releasePendingId(String id) {
        synchronized (pendingDownloadIds) {
            Log.d(TAG, "addDownload() finished id: " + id);
            pendingDownloadIds.remove(id);
        }
    }

    /**
     * The check and the reservation happen under one lock, so two adds of the same id cannot both
     * pass. An existing row gives -102 and an add in progress gives -101.
     */
    private void reserveDownload(String id, ObservableEmitter<Ok> emitter) {
        synchronized (pendingDownloadIds) {
            if (findDownloadById(id) != null) {
                emitter.onError(new DiceShieldError("-102", "Download with id = " + id + " already exists"));
            } else if (pendingDownloadIds.contains(id)) {
                emitter.onError(new DiceShieldError("-101", "Download with id = " + id + " is being processed"));
            } else {
                pendingDownloadIds.add(id);
                emitter.onNext(new Ok());
                emitter.onComplete();
            }
        }
    }

    private void clearSessionIds() {
        synchronized (sessionIds) {
            sessionIds.clear();
        }
    }

    /**
     * Any exception from parsing comes back as -103 carrying the URL.
     */
    private Uri parseUri(String url) throws DiceShieldError {
        try {
            return Uri.parse(url);
        } catch (Exception e) {
            throw new DiceShieldError("-103", "Invalid url: " + url, e);
        }
    }

    /**
     * Inserts the row at progress 0, fetches the license, and only then queues the media request,
     * so a license failure (-104) stops before any media is requested and leaves the row for
     * downloadAssetFlow's cleanup. The license is saved as Base64 after the request is queued.
     * Runs under the instance lock, which stopAndRemoveDownload also takes.
     */
    private void startDownload(AssetSpec spec, VideoQuality quality, Locale locale, String downloadId, DashDownloadHelper dashHelper) throws DiceShieldError {
        synchronized (this) {
            String id = spec.getId();
            Log.d(TAG, "Start download.");

            database.insertAsset(
                    id,
                    spec.getTitle(),
                    spec.getExtraData(),
                    spec.getUrl(),
                    spec.getUrl(),
                    (locale != null) ? locale.getISO3Language() : null,
                    (quality != null) ? quality.name() : null,
                    0.0,
                    null,
                    downloadId
            );

            ActionToken actionToken = spec.getActionToken();
            byte[] offlineLicense = null;

            // Without a valid action token no license is fetched or stored, and the media request
            // is still queued.
            if (actionToken != null && actionToken.checkIsValid()) {
                offlineLicense = fetchOfflineLicense(spec, dashHelper);
                // fetchOfflineLicense throws on its own failures; this catches a null result from
                // the license download.
                if (offlineLicense == null) {
                    throw new DiceShieldError("-104", "Failed to download license");
                }
            }

            Uri uri = parseUri(spec.getUrl());
            addDownloadRequest(id, uri);

            if (offlineLicense != null) {
                database.updateOfflineLicense(id, Base64.encodeToString(offlineLicense, Base64.DEFAULT));
            }

        }
    }

    /**
     * A row without a URL only has its row deleted. A URL that fails to parse throws -103 before
     * the row is deleted.
     */
    private void stopAndRemoveDownload(AssetData data) throws DiceShieldError {
        synchronized(this) {
            Log.d(TAG, "Stop download and remove from db.");
            String id = data.getId();
            String url = data.getUrl();
            if (url != null) {
                removeDownloadRequest(id, parseUri(url));
            }

            database.deleteAsset(id);
        }
    }

    /**
     * Linear scan over every row; a null id never matches and gives null.
     */
    private AssetData findDownloadById(String id) {
        List<AssetData> downloads = database.queryDownloads(null, true);
        Log.d(TAG, "findForId() id = " + id + " data = " + downloads);
        for (AssetData assetData: downloads) {
            if (id != null && id.equals(assetData.getId())) {
                return assetData;
            }
        }
        Log.w(TAG, "findForId() no element for id = " + id);
        return null;
    }

    /**
     * Returns the extension with its dot, taken from the last path segment without the query:
     * "/img/poster.jpg?w=1" gives ".jpg", "a.b.png" gives ".png", and a segment with no dot gives
     * null.
     */
    private static String getFileExtension(String url) {
        if (url == null) {
            return null;
        }
        String extension = null;
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String path = uri.getLastPathSegment();
            if (path != null) {
                int index = path.lastIndexOf(".");
                if (index >= 0) {
                    extension = path.substring(index);
                }
            }
        }

        return extension;
    }

    /**
     * Builds <external files dir>/downloadsImages/<assetId>/<key><ext> for both images and
     * subtitles; asset a1, key en and ".vtt" give .../downloadsImages/a1/en.vtt. appendPath
     * encodes each segment, so characters such as spaces are escaped in the result.
     */
    private static String buildAssetFilePath(Context context, String assetId, String imageId, String extension) {
        return new Uri.Builder()
                .encodedPath(context.getExternalFilesDir(null).getAbsolutePath())
                .appendPath("downloadsImages")
                .appendPath(assetId)
                .appendPath(imageId + (TextUtils.isEmpty(extension) ? "" : extension))
                .build()
                .toString();
    }

    /**
     * Best effort: a failed subtitle file is logged and skipped, and the add still succeeds.
     */
    private Map<String, String> downloadSubtitles(String assetId, Map<String, String> urls) {
        try {
            return downloadFilesTo(assetId, urls, false);
        } catch (IOException e) {
            Log.d(TAG, "Failed to download subtitle: ", e);
            return Collections.emptyMap();
        }
    }


    /**
     * Images are required: the first failed file becomes -105, after which downloadAssetFlow
     * cleans up.
     */
    private Map<String, String> downloadAssetFiles(String assetId, Map<String, String> urls) throws DiceShieldError {
        try {
            return downloadFilesTo(assetId, urls, true);
        } catch (IOException ex) {
            throw new DiceShieldError("-105", ex);
        }
    }

    /**
     * Maps each key to its local path. With abortOnError false a failed file still gets its path
     * in the result, even though the file may be missing or partly written.
     */
    private Map<String, String> downloadFilesTo(String assetId, Map<String, String> urls, boolean abortOnError) throws IOException {
        Map<String, String> result = new HashMap<>();

        if (urls != null) {
            for (Map.Entry<String, String> entry : urls.entrySet()) {
                String path = buildAssetFilePath(context, assetId, entry.getKey(), getFileExtension(entry.getValue()));
                try {
                    downloadToFile(entry.getValue(), new File(path));
                } catch (IOException e) {
                    Log.d(TAG, "Failed to download file: " + entry.getValue());
                    if (abortOnError) {
                        throw e;
                    }
                }
                result.put(entry.getKey(), path);
            }
        }

        return result;
    }

    /**
     * Streams the body in reads of up to 8192 bytes and emits after each one, so memory use stays
     * bounded. Parent directories are created only when the file does not exist yet. A non-2xx
     * answer throws before anything is written. Errors while closing are ignored.
     */
    private void downloadToFile(String url, File file) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = null;
        BufferedSource source = null;
        BufferedSink sink = null;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            source = response.body().source();
            if (!file.exists()) {
                // Only the folder is created here; an existing file is overwritten by the sink.
                file.getParentFile().mkdirs();
            }
            sink = Okio.buffer(Okio.sink(file));
            Buffer buffer = sink.buffer();
            while (source.read(buffer, 8192) != -1L) {
                sink.emit();
            }
        } finally {
            if (sink != null) {
                try {
                    sink.flush();
                    sink.close();
                } catch (IOException ignored) {
                }
            }
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null) {
                // Closing the response releases the connection even when the body was never
                // opened.
                response.close();
            }
        }
    }

    /**
     * Deletes the stored local paths of a row's images or subtitles; null means nothing was
     * stored.
     */
    private void deleteMapFiles(Map<String, String> map) {
        if (map != null) {
            deleteFileList(new ArrayList<>(map.values()));
        }
    }

    /**
     * Rebuilds the paths the way downloadFilesTo made them, from the spec's keys and URLs, so
     * cleanup works before insertFiles has stored any path.
     */
    private void deleteAssetFiles(AssetSpec spec) {
        List<String> fileList = new ArrayList<>();

        Map<String, String> imageMap = spec.getImages();
        if (imageMap != null) {
            for (Map.Entry<String, String> entry : imageMap.entrySet()) {
                String imageFilePath = buildAssetFilePath(context, spec.getId(), entry.getKey(), getFileExtension(entry.getValue()));
                fileList.add(imageFilePath);
            }
        }

        Map<String, String> subtitlesMap = spec.getSubtitles();
        if (subtitlesMap != null) {
            for (Map.Entry<String, String> entry : subtitlesMap.entrySet()) {
                String subtitlePath = buildAssetFilePath(context, spec.getId(), entry.getKey(), getFileExtension(entry.getValue()));
                fileList.add(subtitlePath);
            }
        }

        deleteFileList(fileList);
    }

    /**
     * Deletes each file, ignoring failures, then the parent folder of the first path. File.delete
     * removes a directory only when it is empty, so the folder stays while other files remain.
     */
    private void deleteFileList(List<String> files) {
        if (files != null &&  files.size() > 0) {
            for (String path : files) {
                File file = new File(path);
                file.delete();
            }

            File parentDir = new File(files.get(0)).getParentFile();
            parentDir.delete();
        }
    }

    /**
     * Recomputes the expiry from the stored license. Pair.first is the remaining license time and
     * second the remaining playback time, both in seconds. If playTime or the playback time is
     * unknown, or the two are equal, the license time is used; otherwise the playback time is.
     * Expiry = now in seconds + duration, so now 1000 with 3600 left gives 4600. If the license
     * cannot be read, nothing is updated. The helper is released on both paths.
     */
    private void refreshLicenseExpiry(AssetData data) {
        byte[] offlineLicense = Base64.decode(data.getOfflineLicense(), Base64.DEFAULT);
        OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
                "",
                new DefaultHttpDataSource.Factory().setUserAgent(buildUserAgent()),
                new DrmSessionEventListener.EventDispatcher());
        final Pair<Long, Long> licenseDuration;

        try {
            licenseDuration = offlineLicenseHelper.getLicenseDurationRemainingSec(offlineLicense);
        } catch (DrmSession.DrmSessionException e) {
            offlineLicenseHelper.release();
            return;
        }

        Long licensePlayTime = data.getPlayTime();
        Long duration = (licensePlayTime == null || licenseDuration.second == null || licensePlayTime.equals(licenseDuration.second))
                ? licenseDuration.first : licenseDuration.second;
        if (duration != null) {
            // A zero duration is written only when no expiry is stored or the stored value is at
            // least the current clock in seconds.
            if (duration != 0 || data.getExpiryDate() == null || data.getExpiryDate() >= System.currentTimeMillis() / 1000) {

                Long expiry = System.currentTimeMillis() / 1000 + duration;
                database.updateLicenseExpiry(data.getId(), expiry);
                if (downloadUpdates != null) {
                    // State is inferred from stored progress: below 1.0 is DOWNLOADING, otherwise
                    // DOWNLOADED.
                    DownloadState downloadState = data.getDownloadProgress() < 1.0 ?
                            DownloadState.DOWNLOADING : DownloadState.DOWNLOADED;
                    downloadUpdates.onNext(new DownloadUpdateInfo(data.getId(), data.getDownloadProgress(), downloadState, expiry));
                }
            }
        }

        Log.d(TAG, "License duration = " + licenseDuration);

        offlineLicenseHelper.release();
    }

    /**
     * Downloads a Widevine offline license for the first format in the prepared manifest. On
     * success it also stores expiry and remaining playback seconds on the row and publishes the
     * new expiry. A DRM session failure becomes -104, and a missing or invalid action token -107.
     */
    private byte[] fetchOfflineLicense(AssetSpec spec, DashDownloadHelper helper) throws DiceShieldError {
        byte[] result = null;
        ActionToken actionToken = spec.getActionToken();

        if (actionToken != null && actionToken.checkIsValid()) {
            DashManifest manifest = helper.getManifest();
            // Only the first format of the manifest is used to request the license.
            Format format = DashManifestHelper.getFormats(manifest).get(0);

            OfflineLicenseHelper offlineLicenseHelper = null;
            try {
                DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setUserAgent(buildUserAgent());

                Map<String, String> customHeaders = new HashMap<>();
                synchronized (headers) {
                    if (!headers.isEmpty()) {
                        customHeaders.putAll(headers);
                    }
                }

                HashMap<String, String> tokenParams = Utils.getParams(actionToken);
                Log.d(TAG, "Arguments: " + (tokenParams != null ? tokenParams.keySet() : null));
                if (tokenParams != null) {
                    // Added after the extra headers, so an action-token parameter overrides an
                    // extra header of the same name; X-DRM-INFO is set last.
                    customHeaders.putAll(tokenParams);
                }

                List<String> defaultKIds = DashManifestHelper.getDefaultKIds(manifest);
                // X-DRM-INFO combines the DRM system for the token's scheme with the manifest's
                // default key ids.
                customHeaders.put("X-DRM-INFO", Utils.createXDrmInfoHeader(
                        Utils.getSystem(actionToken.getDrmScheme()), defaultKIds
                ));
                httpDataSourceFactory.setDefaultRequestProperties(customHeaders);

                offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
                        actionToken.getLicensingServerUrl(),
                        httpDataSourceFactory,
                        new DrmSessionEventListener.EventDispatcher());

                result = offlineLicenseHelper.downloadLicense(format);

                final Pair<Long, Long> licenseDuration = offlineLicenseHelper
                        .getLicenseDurationRemainingSec(result);
                Log.d(TAG, "License duaration = " + licenseDuration);
                Log.d(TAG, "License keyId: " + result);

                // updates download expire date with valid value from license
                String assetId = spec.getId();
                AssetData assetData = findDownloadById(assetId);
                // Progress and state come from the row as it is now; with no row, 0 and
                // NOT_DOWNLOADED. Called from startDownload, the row was just inserted at 0, so
                // DOWNLOADING is sent.
                double progress = (assetData != null) ? assetData.getDownloadProgress() : 0.0;
                DownloadState state = (assetData == null) ? DownloadState.NOT_DOWNLOADED
                        : (progress < 1.0) ? DownloadState.DOWNLOADING : DownloadState.DOWNLOADED;

                if (licenseDuration != null && licenseDuration.first != null) {
                    // Expiry is in seconds: now 1000 with 86400 left gives 87400. The remaining
                    // playback seconds are stored with it.
                    Long expiry = System.currentTimeMillis() / 1000 + licenseDuration.first;
                    database.updateLicenseExpiry(assetId, expiry,
                            licenseDuration.second);
                    if (downloadUpdates != null) {
                        // Fetched off the main thread; updates are published on it.
                        mainHandler.post(() -> downloadUpdates.onNext(new DownloadUpdateInfo(assetId, progress, state, expiry)));
                    }
                }
            } catch (DrmSession.DrmSessionException e) {
                throw new DiceShieldError("-104", "Failed to download license", e);
            } finally {
                if (offlineLicenseHelper != null) {
                    // The helper is released on success and on every failure.
                    offlineLicenseHelper.release();
                }
            }
        } else {
            throw new DiceShieldError("-107", "Invalid or missing action token");
        }

        return result;
    }

    /**
     * For actions that publish no update afterwards.
     */
    private void runDownloadAction(String id,
                                   ObservableEmitter<Ok> emitter,
                                   AssetDataAction action) {
        runDownloadActionWithState(id, emitter, action, null, null);
    }

    /**
     * Looks up the row, runs the action, then publishes the given state if one was passed. The
     * update goes out even when the action failed and the emitter got an error. An unknown id
     * fails with -100 and runs nothing.
     */
    private void runDownloadActionWithState(String id,
                                   ObservableEmitter<Ok> emitter,
                                   AssetDataAction action,
                                   Double downloadProgress,
                                   DownloadState state) {
        AssetData data = findDownloadById(id);

        if (data != null) {
            runGuardedAction(emitter, () -> action.execute(data));
            if (downloadUpdates != null && state != null) {
                downloadUpdates.onNext(new DownloadUpdateInfo(id, downloadProgress, state));
            }
        } else {
            emitter.onError(new DiceShieldError("-100", "No download for id = " + id));
        }
    }

    /**
     * Only DiceShieldError is turned into onError here; any other exception escapes to the
     * enclosing Observable.create, which in RxJava also ends the stream with onError.
     */
    private void runGuardedAction(ObservableEmitter<Ok> emitter, ThrowingRunnable runnable) {
        try {
            runnable.run();
            emitter.onNext(new Ok());
            emitter.onComplete();
        } catch (DiceShieldError error) {
            emitter.onError(error);
        }
    }

    /**
     * Wi-Fi is checked before pause, so when both fail -116 is reported. On false the emitter
     * already holds the error.
     */
    private <T> boolean checkDownloadAllowed(ObservableEmitter<T> emitter) {
        if (!isWifiConnected()) {
            emitter.onError(new DiceShieldError("-116", "Download limited to WiFi network only"));
            return false;
        }

        if (isPaused()) {
            emitter.onError(new DiceShieldError("-209", "Downloads on pause"));
            return false;
        }

        return true;
    }

    /**
     * Credentials first (-109), then token presence (-110). A non-empty token rejected earlier
     * still passes here and is handled through tokenValid.
     */
    private <T> boolean checkApiReady(ObservableEmitter<T> emitter) {
        if (!hasCredentials()) {
            emitter.onError(new DiceShieldError("-109", "Dice Api params are not initialized"));
        } else if (!hasApiToken()) {
            emitter.onError(new DiceShieldError("-110", "Dice Api Token is not initialized"));
        } else {
            return true;
        }

        return false;
    }

    /**
     * Steps: prepare the DASH helper on the main thread; on io, as the license fetch blocks, start
     * the download (row, license, media request), then download images (required) and subtitles
     * (best effort); record the local paths on the main thread. On any error except -102 and -101,
     * the row, its media download and the image and subtitle files are deleted, so the add can be
     * tried again. The id reservation is always released.
     */
    private Observable<Ok> downloadAssetFlow(AssetSpec spec, VideoQuality quality, Locale language, String downloadId) {
        return Observable.just("")
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(stub ->
                            Observable.<DashDownloadHelper>create(emitter -> {
                                DashDownloadHelper downloadHelper = new DashDownloadHelper(context, Uri.parse(spec.getUrl()), dataSourceFactory);
                                // MediaPrepareCallback emits the helper when preparation ends,
                                // which lets the chain go on; a preparation error fails the add
                                // and triggers cleanup.
                                downloadHelper.prepare(new MediaPrepareCallback(DownloadProviderImpl.this, emitter, downloadHelper));
                            })
                    .observeOn(Schedulers.io())
                    .map(helper -> {
                        startDownload(spec, quality, language, downloadId, helper);
                        return new Ok();
                    }))
                .observeOn(Schedulers.io())
                .flatMap(result ->
                        Observable.just(downloadAssetFiles(spec.getId(), spec.getImages()))
                )
                .flatMap(images ->
                        Observable.just(downloadSubtitles(spec.getId(), spec.getSubtitles()))
                                .map(subtitles -> new Pair<>(images, subtitles))
                )
                .observeOn(AndroidSchedulers.mainThread())
                .map(resultPair -> {
                    // Stores the local image and subtitle paths on the main thread, after all
                    // files are handled.
                    database.insertFiles(spec.getId(), resultPair.first, resultPair.second);
                    return new Ok();
                })
                .doOnError(error -> {
                    if (!DiceShieldError.isOfCodes(error, "-102", "-101")) {
                        Log.d(TAG, "addDownload() cleaning...");
                        deleteAssetFiles(spec);
                        AssetData assetData = findDownloadById(spec.getId());
                        if (assetData != null) {
                            stopAndRemoveDownload(assetData);
                        }
                    }
                    Log.w(TAG, "addDownload() error id: " + spec.getId(), error);
                })
                .doFinally(() -> releasePendingId(spec.getId()));
    }

    /**
     * Prepares the manifest first. It then needs a valid action token (-107) and an existing row
     * (-100) before fetching, on io as the fetch blocks. The new license replaces the stored
     * Base64 one.
     */
    private Observable<Ok> fetchLicenseAndStore(AssetSpec assetSpec) {
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(stub ->
                    Observable.<DashDownloadHelper>create(emitter -> {
                        // A URL that fails to parse gives -103 here, inside create, so the stream
                        // fails before any preparation.
                        DashDownloadHelper helper = new DashDownloadHelper(context, parseUri(assetSpec.getUrl()), dataSourceFactory);
                        helper.prepare(new LicensePrepareCallback(DownloadProviderImpl.this, emitter, helper));
                    })
                )
                .observeOn(Schedulers.io())
                .flatMap(helper ->
                        Observable.<Ok>create(emitter -> {
                            if (assetSpec.getActionToken() == null || !assetSpec.getActionToken().checkIsValid()) {
                                emitter.onError(new DiceShieldError("-107", "Invalid or missing action token"));
                            } else if (findDownloadById(assetSpec.getId()) == null) {
                                emitter.onError(new DiceShieldError("-100", "Download with id = " + assetSpec.getId() + " does not exist"));
                            } else {
                                // fetchOfflineLicense has already updated the expiry and published
                                // it before the license itself is saved here.
                                byte[] license = fetchOfflineLicense(assetSpec, helper);
                                if (license != null) {
                                    database.updateOfflineLicense(assetSpec.getId(), Base64.encodeToString(license, Base64.DEFAULT));
                                    emitter.onNext(new Ok());
                                    emitter.onComplete();
                                } else {
                                    emitter.onError(new DiceShieldError("-104", "Failed to download license for item id = " + assetSpec.getId()));
                                }
                            }
                        })
                );
    }

    /**
     * Loads media info on the background scheduler. With no valid token, or after a 401, the
     * request is parked in mediaRequests and the subscriber waits until setToken replays it or
     * reset fails it. Results come on the main thread, and the parked entry is dropped when the
     * stream ends.
     */
    private Observable<MediaInfo> requestMediaInfo(String id, VideoQuality quality, Locale locale, String subtitleFormat, String sessionId, String downloadId) {
        return
            Observable.just("")
                .observeOn(backgroundScheduler)
                .flatMap(stub ->
                        Observable.<MediaInfo>create(emitter -> {
                            if (checkApiReady(emitter)) {
                                if (!loadMediaInfo(id, quality, locale,
                                        subtitleFormat, sessionId, downloadId, emitter)) {
                                    // Parked under the asset id in mediaRequests.
                                    mediaRequests.put(id, new MediaInfoRequest(id,
                                            quality, locale,
                                            subtitleFormat, sessionId, downloadId, emitter));
                                }
                            }
                        })
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(error -> Log.w(TAG, "Media info request error id: " + id, error))
                .doFinally(() -> {
                    Log.d(TAG, "Media info request finished id: " + id);
                    mediaRequests.remove(id);
                });
    }

    /**
     * Returns false without emitting when tokenValid is false or on a 401; true once the
     * outcome has been emitted. Makes two calls: the playback URL, which also returns the backend
     * downloadId, then the DASH info at that URL. A 409 maps to -212, IO and JSON errors to -112.
     */
    private boolean loadMediaInfo(String id, VideoQuality quality, Locale locale,
                                  String subtitleFormat, String sessionId, String downloadId, ObservableEmitter<MediaInfo> emitter) {
        if (!tokenValid) {
            return false;
        }

        // The token is read once, so both calls send the same value and a 401 is matched against
        // it.
        String token = apiToken;
        try {
            Pair<String, String> playbackUrlAndId =
                    requestPlaybackUrl(id, quality, locale, token, sessionId, downloadId);
            if (playbackUrlAndId != null && playbackUrlAndId.first != null) {
                MediaInfo mediaInfo = requestDashInfo(id, playbackUrlAndId.first, token, subtitleFormat);
                if (mediaInfo != null) {
                    mediaInfo.setDownloadId(playbackUrlAndId.second);
                    emitter.onNext(mediaInfo);
                    emitter.onComplete();
                } else {
                    emitter.onError(new DiceShieldError("Can't load media information."));
                }
            } else {
                emitter.onError(new DiceShieldError("Can't load media playback Url."));
            }

            return true;
        } catch (DiceUnauthorizedException e) {
            Log.d(TAG, "Error during loading media information", e);
        } catch (DownloadConflictException e) {
            emitter.onError(new DiceShieldError("-212", e.getMessage(), e));
            return true;
        } catch (IOException | JSONException e) {
            Log.d(TAG, "Error during loading media information", e);
            emitter.onError(new DiceShieldError("-112", e));
            return true;
        }

        return false;
    }

    /**
     * Reads dash.url, the optional dash.drm url and jwtToken, and, when subtitleFormat is given,
     * each subtitle of exactly that format keyed by language, a later entry for the same language
     * replacing an earlier one. Returns null for a non-2xx other than 401, a missing dash object
     * or an empty URL. No X-Device-Id is sent.
     */
    private MediaInfo requestDashInfo(String id, String url, String token, String subtitleFormat) throws IOException, JSONException {
        Request.Builder builder = buildRequest(url, token, false);
        try (Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(builder.build()))) {
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    JSONObject json = new JSONObject(body.string());
                    JSONObject dash = json.optJSONObject("dash");
                    if (dash != null) {
                        String dashUrl = dash.optString("url");
                        String drmUrl = null;
                        String drmToken = null;

                        JSONObject drm = dash.optJSONObject("drm");
                        if (drm != null) {
                            drmUrl = drm.optString("url");
                            drmToken = drm.optString("jwtToken");
                        }

                        Map<String, String> subtitles = new ArrayMap<>();

                        // With no subtitleFormat the subtitle map stays empty.
                        if (!TextUtils.isEmpty(subtitleFormat)) {
                            JSONArray subtitlesArray = dash.optJSONArray("subtitles");
                            if (subtitlesArray != null) {
                                for (int i = 0; i < subtitlesArray.length(); i++) {
                                    JSONObject subJson = subtitlesArray.getJSONObject(i);
                                    if (subtitleFormat.equals(subJson.optString("format"))) {
                                        String language = subJson.optString("language");
                                        String subtitleUrl = subJson.optString("url");

                                        if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(subtitleUrl)) {
                                            subtitles.put(language, subtitleUrl);
                                        }
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(dashUrl)) {
                            return new MediaInfo(id, dashUrl, drmUrl, drmToken, subtitles);
                        }
                    }
                }
            } else {
                handleUnauthorized(response, token);
            }
        }

        return null;
    }

    /**
     * Calls download/vod/<id>/<quality name>/<ISO3 language>?sessionId=<uuid>, adding
     * &downloadId=... when one is known. Values are inserted without URL encoding. Returns
     * playerUrlCallback with the backend downloadId, or null when the URL is empty or the reply is
     * a non-2xx other than 401 or a 409 with messages.
     */
    private Pair<String, String> requestPlaybackUrl(String id, VideoQuality quality, Locale locale, String token, String sessionId, String downloadId) throws IOException, JSONException {
        String sessionUrl = String.format(Locale.US, "%s/api/v2/download/vod/%s/%s/%s?sessionId=%s",
                apiBaseUrl, id, quality.name(), locale.getISO3Language(), sessionId);

        if (!TextUtils.isEmpty(downloadId)){
            sessionUrl = String.format(Locale.US, "%s&downloadId=%s",
                    sessionUrl, downloadId);
        }

        Request.Builder builder = buildRequest(sessionUrl, token, true);
        try (Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(builder.build()))) {
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    JSONObject json = new JSONObject(body.string());
                    String streamUrl = json.optString("playerUrlCallback");
                    String backendDownloadId = json.optString("downloadId");
                    if (!TextUtils.isEmpty(streamUrl)) {
                        return new Pair<>(streamUrl, backendDownloadId);
                    }
                }
            } else {
                handleUnauthorized(response, token);
                // A 401 throws first and never reaches the conflict check; a 409 without a
                // messages array returns null.
                throwOnConflict(response);
            }
        }

        return null;
    }

    /**
     * recreate true always replaces the stored id; false reuses it and creates one only if none
     * exists.
     */
    private String getOrCreateSessionId(String id, boolean recreate) {
        synchronized (sessionIds) {
            String result = sessionIds.get(id);
            if (recreate || result == null) {
                result = newSessionId();
                sessionIds.put(id, result);
            }
            return result;
        }
    }

    private String newSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Finds the Application directly, from an Activity or Service, or through
     * getApplicationContext. Recursion stops when that returns the same context; null when no
     * Application is found.
     */
    private Application findApplication(Context context) {
        if (context instanceof Application) {
            return (Application) context;
        } else if (context instanceof Activity) {
            return ((Activity) context).getApplication();
        } else if (context instanceof Service) {
            return ((Service) context).getApplication();
        } else if (context != null) {
            Context appContext = context.getApplicationContext();
            if (appContext != context) {
                return findApplication(appContext);
            }
        }
        return null;
    }

    /**
     * AppForegroundHelper receives the activity lifecycle callbacks and calls the listener when
     * the app returns from the background, which starts checkForegroundState.
     */
    private void registerForegroundListener(Application application) {
        AppForegroundHelper.ForegroundStateChangedListener listener = new AppForegroundHelper.ForegroundStateChangedListener() {
            @Override
            public void onAppBackFromBackground(Context context) {
                checkForegroundState(context);
            }
        };
        application.registerActivityLifecycleCallbacks(new AppForegroundHelper(listener));
    }

    /**
     * Like loadMediaInfo: returns false without emitting when there is no valid token or on a 401,
     * so the request stays parked. GRANTED emits Ok and DENIED or UNKNOWN emits -108, both
     * returning true. IO and JSON errors also emit -108 but return false.
     */
    private boolean checkAccess(AssetSpec spec, ObservableEmitter<Ok> emitter) {
        if (!tokenValid) {
            return false;
        }

        String token = apiToken;
        try {
            AccessLevel accessLevel = requestAccessLevel(spec.getId(), token);
            switch (accessLevel) {
                case GRANTED:
                    emitter.onNext(new Ok());
                    emitter.onComplete();
                    break;
                case DENIED:
                case UNKNOWN:
                    emitter.onError(new DiceShieldError("-108", "Item with id = " + spec.getId() + " is unavailable"));
                    break;
            }
            return true;
        } catch (DiceUnauthorizedException e) {
            Log.d(TAG, "Error during access check", e);
        } catch (IOException | JSONException e) {
            Log.d(TAG, "Error during access check", e);
            emitter.onError(new DiceShieldError("-108", e));
        }

        return false;
    }

    /**
     * Reads only accessLevels[0].accessLevel. A non-2xx other than 401, an empty body or an empty
     * or missing accessLevels array counts as DENIED.
     */
    private AccessLevel requestAccessLevel(String id, String token) throws IOException, JSONException {
        String url = String.format(Locale.US, "%s/api/v2/accesscheck?vodId=%s", apiBaseUrl, id);
        Request.Builder builder = buildRequest(url, token, false);
        try (Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(builder.build()))) {
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    JSONObject json = new JSONObject(body.string());
                    JSONArray accessLevels = json.optJSONArray("accessLevels");
                    if (accessLevels != null && accessLevels.length() > 0) {
                        JSONObject levelVod = accessLevels.getJSONObject(0);
                        String accessLevel = levelVod.optString("accessLevel");
                        return AccessLevel.fromString(accessLevel);
                    }
                }
            } else {
                handleUnauthorized(response, token);
            }
        }

        return AccessLevel.DENIED;
    }

    /**
     * Only a 409 with a messages array throws: DownloadConflictException with the first message,
     * which loadMediaInfo maps to -212. Reading the body consumes it.
     */
    private void throwOnConflict(Response response) throws IOException, JSONException {
        if (response.code() == 409) { // Conflict
            if (response.body() != null) {
                JSONObject json = new JSONObject(response.body().string());
                JSONArray jsonArray = json.optJSONArray("messages");
                if (jsonArray != null) {
                    String message = jsonArray.optString(0);
                    throw new DownloadConflictException(message);
                }
            }
        }
    }

    /**
     * Each backend call runs this on a non-2xx reply. A 401 marks the token expired before
     * throwing, so the caller can park its request.
     */
    private void handleUnauthorized(Response response, String token) throws DiceUnauthorizedException {
        if (response.code() == 401) {
            notifyTokenExpired(token);
            throw new DiceUnauthorizedException("Token expired.");
        }
    }

    /**
     * Standard headers first, then X-Device-Id when asked for and known, then the extra headers.
     * addHeader appends, so an extra header with a standard name is sent twice rather than
     * replacing it.
     */
    private Request.Builder buildRequest(String url, String token, boolean setDeviceId) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("Authorization", Utils.getAuthorisation(token))
                .addHeader("Realm", realm)
                .addHeader("x-api-key", apiKey)
                .addHeader("User-Agent", buildUserAgent());

        if (setDeviceId && !TextUtils.isEmpty(deviceId)) {
            builder.addHeader("X-Device-Id", deviceId);
        }

        synchronized (headers) {
            if (!headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    if (value != null) {
                        builder.addHeader(key, value);
                    }
                }
            }
        }

        return builder;
    }

    /**
     * The app label is URL-encoded in UTF-8, so "My App" becomes "My+App", then passed to media3's
     * Util.getUserAgent, which appends the app version and Android details.
     */
    private String buildUserAgent() {
        String result = context.getApplicationInfo()
                .loadLabel(context.getPackageManager())
                .toString();
        try {
            result = URLEncoder.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = result.replaceAll("[^\\w]", "");
        }

        return Util.getUserAgent(context, result);
    }
}
