/*
 * Builds a media3 DownloadHelper for one DASH item, using default track selector parameters and
 * the renderer capabilities of a default renderers factory. prepare wraps the caller's callback.
 * On success it saves the manifest, releases the helper and forwards; on error it releases and
 * forwards. getManifest returns null until a successful prepare has called back.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.offline.DownloadHelper;

import java.io.IOException;

/**
 * A media3 DownloadHelper for a DASH manifest URI, read through the given data source. Once
 * prepared it keeps the parsed manifest and releases the media3 helper.
 */
class DashDownloadHelper {

    private final DownloadHelper helper;
    private DashManifest manifest;

    DashDownloadHelper(Context context, Uri uri, DataSource.Factory dataSourceFactory) {
        // The MIME type is set explicitly so media3 treats the URI as DASH whatever its extension.
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMimeType(MimeTypes.APPLICATION_MPD).build();
        // Manifest loading goes through the given data source factory, so any headers that factory
        // adds apply to it.
        helper = new DownloadHelper(
                mediaItem,
                new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem),
                DownloadHelper.getDefaultTrackSelectorParameters(context),
                DownloadHelper.getRendererCapabilities(new DefaultRenderersFactory(context)));
    }

    /**
     * Loads the manifest; the callback gets the media3 helper, on the thread that called this.
     */
    void prepare(DownloadHelper.Callback callback) {
        helper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper downloadHelper) {
                // Saved before release. The helper passed on to the caller is already released, so
                // callers read the manifest through getManifest.
                manifest = (DashManifest) downloadHelper.getManifest();
                downloadHelper.release();
                callback.onPrepared(downloadHelper);
            }

            @Override
            public void onPrepareError(DownloadHelper downloadHelper, IOException e) {
                downloadHelper.release();
                callback.onPrepareError(downloadHelper, e);
            }
        });
    }

    /**
     * The parsed manifest, once prepared.
     */
    DashManifest getManifest() {
        return manifest;
    }
}
