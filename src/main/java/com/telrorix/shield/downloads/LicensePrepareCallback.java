/*
 * Turns DashDownloadHelper preparation into the Rx chain of fetchLicenseAndStore: when preparation
 * ends it emits the prepared helper and completes, or fails the stream with the preparation
 * IOException.
 */
package com.telrorix.shield.downloads;

import androidx.media3.exoplayer.offline.DownloadHelper;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.io.IOException;

class LicensePrepareCallback implements DownloadHelper.Callback {

    final DownloadProviderImpl owner;
    final ObservableEmitter emitter;
    final DashDownloadHelper dashHelper;

    LicensePrepareCallback(DownloadProviderImpl owner, ObservableEmitter emitter, DashDownloadHelper dashHelper) {
        this.owner = owner;
        this.emitter = emitter;
        this.dashHelper = dashHelper;
    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
        emitter.onError(e);
    }

    @Override
    public void onPrepared(DownloadHelper helper) {
        // Emits the stored wrapper, not the helper argument, so the next step gets a
        // DashDownloadHelper.
        emitter.onNext(dashHelper);
        emitter.onComplete();
    }
}
