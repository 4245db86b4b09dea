/*
 * Immutable DRM request data in two shapes. The five-value constructor is for getting a licence
 * online, and the two-value one is for replaying a stored licence. Both go through one private
 * constructor that leaves the other shape's fields null.
 */
package com.telrorix.shield.drm.entity;

import android.text.TextUtils;

/**
 * What a licence request needs: the licensing server URL, the token it accepts and the DRM
 * scheme, with the asset id and its manifest URL. The two-value form carries an offline licence
 * (Base64) for playback instead.
 */
public class ActionToken {

    private final String assetId;
    private final String url;
    private final String licensingServerUrl;
    private final String token;
    private final String drmScheme;
    private final String offlineLicense;

    public ActionToken(String drmScheme, String offlineLicense) {
        // All the online fields are null, so checkIsValid is always false for this form.
        this(null, null, null, null, drmScheme, offlineLicense);
    }

    public ActionToken(String assetId, String url, String licensingServerUrl, String token, String drmScheme) {
        // No offline licence in this form.
        this(assetId, url, licensingServerUrl, token, drmScheme, null);
    }

    private ActionToken(String assetId, String url, String licensingServerUrl, String token, String drmScheme,
                        String offlineLicense) {
        this.assetId = assetId;
        this.url = url;
        this.licensingServerUrl = licensingServerUrl;
        this.token = token;
        this.drmScheme = drmScheme;
        this.offlineLicense = offlineLicense;
    }

    /**
     * True when a licence can be requested with it: it has a licensing server URL and a token.
     */
    public boolean checkIsValid() {
        // Null and empty both fail. The DRM scheme is not checked, so a token with no scheme can
        // still be valid.
        return !TextUtils.isEmpty(licensingServerUrl) && !TextUtils.isEmpty(token);
    }

    public String getDrmScheme() {
        return drmScheme;
    }

    public String getLicensingServerUrl() {
        return licensingServerUrl;
    }

    public String getToken() {
        return token;
    }

    public String getOfflineLicense() {
        return offlineLicense;
    }
}
