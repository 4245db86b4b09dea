/*
 * Public contract of the download feature. It covers configuration (setup, headers, token and the
 * Wi-Fi-only setting), queries that return stored AssetData, and commands that complete with Ok,
 * all as RxJava Observables. There are two ways to start a download: a full AssetSpec from the
 * caller, or an id with quality, language and DRM scheme that the backend resolves. Requests made
 * while no token is set wait until setToken replays them or reset fails them.
 */
package com.telrorix.shield.downloads;

import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.drm.entity.ActionToken;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Offline downloads of DASH videos with their licences, images and subtitles. Failures are
 * DiceShieldErrors with a code.
 */
public interface DownloadProvider {

    /**
     * Told when the backend refused the access token as expired.
     */
    interface Callback {
        void onTokenExpired();
    }

    /**
     * Backend base URL, realm, API key, device id and extra headers for every request.
     */
    void setup(String apiBaseUrl, String realm, String apiKey, String deviceId, Map<String, String> headers);

    void setWiFiOnlyDownloads(boolean loadOnlyWiFi);

    /**
     * Sets the access token and replays the requests parked while there was none.
     */
    void setToken(String accessToken, Callback callback);

    void addHeaders(Map<String, String> headers);

    void setHeaders(Map<String, String> headers);

    /**
     * Drops the token and fails the parked requests.
     */
    void reset();

    void startService();

    HttpMediaDrmCallback createHttpMediaDrmCallback(String url, TransferListener transferListener);

    /**
     * The stored offline licence of a download, for playback.
     */
    Observable<ActionToken> getOfflineActionToken(String id);

    Observable<Ok> updateExtraData(String id, String extraData);

    Observable<DownloadUpdateInfo> getDownloadsObservable();

    /**
     * Events about all downloads, as error codes.
     */
    Observable<String> getGlobalEventObservable();

    /**
     * Only downloads currently in the given state.
     */
    Observable<List<AssetData>> getDownloads(DownloadState state);

    /**
     * Every stored download, whatever its state.
     */
    Observable<List<AssetData>> getAllDownloads();

    Observable<AssetData> getDownload(String id);

    /**
     * Downloads an asset described in full by the caller.
     */
    Observable<Ok> addDownload(AssetSpec spec);

    /**
     * Downloads an asset the backend describes.
     */
    Observable<Ok> addDownload(String id, VideoQuality quality, Locale language, String drmScheme, String title,
                               String extraData, Map<String, String> images, String subtitleFormat);

    Observable<Ok> pauseAllDownloads();

    Observable<Ok> resumeAllDownloads();

    Observable<Ok> pauseDownload(String id);

    Observable<Ok> resumeDownload(String id);

    Observable<Ok> removeDownload(String id);

    Observable<Ok> cancelAllDownloads();

    Observable<Ok> refreshExpiryDate(String id);

    /**
     * Like addDownload, takes either a full AssetSpec or the id of a stored download.
     */
    Observable<Ok> renewLicense(AssetSpec spec);

    Observable<Ok> renewLicense(String id);
}
