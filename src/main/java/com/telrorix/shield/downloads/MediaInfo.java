/*
 * Holds what the backend returned for one asset. Every field is final except downloadId, which
 * stays null until setDownloadId is called.
 */
package com.telrorix.shield.downloads;

import java.util.Map;

/**
 * What the backend tells about an asset to download: its DASH manifest URL, the licence URL and
 * token (empty or null for clear content), subtitle URLs by language, and the backend's download
 * id.
 */
class MediaInfo {

    final String id;
    final String url;
    final String drmUrl;
    final String drmToken;
    final Map<String, String> subtitles;
    private String downloadId;

    MediaInfo(String id, String url, String drmUrl, String drmToken, Map<String, String> subtitles) {
        this.id = id;
        this.url = url;
        this.drmUrl = drmUrl;
        this.drmToken = drmToken;
        this.subtitles = subtitles;
    }

    String getDownloadId() {
        return downloadId;
    }

    void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }
}
