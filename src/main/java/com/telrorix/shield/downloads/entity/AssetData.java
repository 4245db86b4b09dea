/*
 * Read-only value for one download, as DownloadDatabase builds it from one row. All fields are
 * final and only getters exist. Expiry date and play time are Long and stay null when never set.
 * The image and subtitle maps are null when their column is empty or its JSON could not be read.
 */
package com.telrorix.shield.downloads.entity;

import java.util.Map;

/**
 * One stored download. Language is a three-letter code, quality a VideoQuality name, the offline
 * licence Base64, expiry date in seconds since the epoch and play time in seconds; images and
 * subtitles map keys to local file paths.
 */
public class AssetData {

    private final String id;
    private final String title;
    private final String extraData;
    private final String url;
    private final String language;
    private final String quality;
    /**
     * A fraction from 0 to 1, not a percentage.
     */
    private final double downloadProgress;
    private final DownloadState downloadState;
    private final String offlineLicense;
    private final String downloadId;
    private final Long expiryDate;
    private final Long playTime;
    private final Map<String, String> imagesMap;
    private final Map<String, String> subtitlesMap;

    public AssetData(String id, String title, String extraData, String url, String language, String quality,
                     double downloadProgress, DownloadState downloadState, String offlineLicense,
                     String downloadId, Long expiryDate, Long playTime, Map<String, String> imagesMap,
                     Map<String, String> subtitlesMap) {
        this.id = id;
        this.title = title;
        this.extraData = extraData;
        // The row's url column. playback_url is not carried into this object.
        this.url = url;
        this.language = language;
        this.quality = quality;
        this.downloadProgress = downloadProgress;
        this.downloadState = downloadState;
        this.offlineLicense = offlineLicense;
        this.downloadId = downloadId;
        this.expiryDate = expiryDate;
        this.playTime = playTime;
        this.imagesMap = imagesMap;
        this.subtitlesMap = subtitlesMap;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getExtraData() {
        return extraData;
    }

    public String getUrl() {
        return url;
    }

    public String getLanguage() {
        return language;
    }

    public String getQuality() {
        return quality;
    }

    public double getDownloadProgress() {
        return downloadProgress;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public String getOfflineLicense() {
        return offlineLicense;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public Long getPlayTime() {
        return playTime;
    }

    public Map<String, String> getImagesMap() {
        // Returns the stored map itself, not a copy.
        return imagesMap;
    }

    public Map<String, String> getSubtitlesMap() {
        return subtitlesMap;
    }
}
