/*
 * Holds one download request, set once by the constructor and read through getters. The maps and
 * the token are kept as passed, so the caller's objects are shared rather than copied.
 */
package com.telrorix.shield.downloads.entity;

import com.telrorix.shield.drm.entity.ActionToken;

import java.util.Map;

/**
 * What to download: the asset id, its DASH manifest URL, title and extra data for the caller,
 * images (key to URL, required) and subtitles (language to URL, best effort), and the action
 * token for its licence, null for clear content.
 */
public class AssetSpec {

    private final String id;
    private final String url;
    private final String title;
    private final String extraData;
    private final Map<String, String> images;
    private final Map<String, String> subtitles;
    /**
     * Null marks clear content, so code that asks for a licence must check for null first.
     */
    private final ActionToken actionToken;

    public AssetSpec(String id, String url, String title, String extraData, Map<String, String> images,
                     Map<String, String> subtitles, ActionToken actionToken) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.extraData = extraData;
        this.images = images;
        this.subtitles = subtitles;
        this.actionToken = actionToken;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getExtraData() {
        return extraData;
    }

    /**
     * Returns the map the constructor received, so a change made through either reference shows in
     * both.
     */
    public Map<String, String> getImages() {
        return images;
    }

    public Map<String, String> getSubtitles() {
        return subtitles;
    }

    public ActionToken getActionToken() {
        return actionToken;
    }
}
