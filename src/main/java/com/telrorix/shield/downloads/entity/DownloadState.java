/*
 * The five states a download moves through, shared by reporting and storage.
 */
package com.telrorix.shield.downloads.entity;

/**
 * State of a download as the library reports and stores it.
 */
public enum DownloadState {
    NOT_DOWNLOADED, DOWNLOADING, PAUSED, DOWNLOADED, ERROR
}
