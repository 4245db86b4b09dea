/*
 * An immutable event for one change of a download. The shorter constructors leave the expiry and
 * the error null.
 */
package com.telrorix.shield.downloads.entity;

/**
 * One change of a download: its progress (0..1), its state and, when known, the licence expiry
 * in seconds since the epoch and the error that failed it.
 */
public class DownloadUpdateInfo {

    public final String id;
    public final Double progress;
    public final DownloadState state;
    /**
     * Null when this update carries no licence expiry.
     */
    public final Long expiryDate;
    public final Throwable error;

    public DownloadUpdateInfo(String id, Double progress, DownloadState state) {
        this(id, progress, state, null, null);
    }

    public DownloadUpdateInfo(String id, Double progress, DownloadState state, Long expiryDate) {
        this(id, progress, state, expiryDate, null);
    }

    /**
     * Every field is final and set once here, so listeners can pass an update between threads
     * without further copying.
     */
    public DownloadUpdateInfo(String id, Double progress, DownloadState state, Long expiryDate, Throwable error) {
        this.id = id;
        this.progress = progress;
        this.state = state;
        this.expiryDate = expiryDate;
        this.error = error;
    }
}
