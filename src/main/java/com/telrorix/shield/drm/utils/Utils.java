/*
 * Static helpers for building licence requests. They turn a token into Authorization headers, a
 * DRM scheme name into its key-system name, and a key system plus key ids into a JSON header
 * value.
 */
package com.telrorix.shield.drm.utils;

import android.text.TextUtils;

import com.telrorix.shield.drm.entity.ActionToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for licence requests.
 */
public final class Utils {

    /**
     * The DRM scheme of offline licences.
     */
    public static final String DRM_SCHEME = "widevine";

    /**
     * No instances; every member is static.
     */
    private Utils() {
    }

    /**
     * Headers a licence request sends for this token: its token as a bearer Authorization.
     * Empty when the token has none.
     */
    public static HashMap<String, String> getParams(ActionToken token) {
        HashMap<String, String> params = new HashMap<>();
        // A null token, or one whose token string is empty, gives an empty map rather than a
        // header holding only the Bearer prefix.
        if (token != null && !TextUtils.isEmpty(token.getToken())) {
            params.put("Authorization", getAuthorisation(token.getToken()));
        }
        return params;
    }

    /**
     * JSON naming the key system and the content's key ids, for example
     * {"system":"com.widevine.alpha","key_ids":["..."]}.
     */
    public static String createXDrmInfoHeader(String system, List<String> keyIds) {
        try {
            // For system "com.widevine.alpha" and ids [a, b] this gives
            // {"system":"com.widevine.alpha","key_ids":["a","b"]}.
            return new JSONObject()
                    .put("system", system)
                    .put("key_ids", new JSONArray(keyIds))
                    .toString();
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Key system of a DRM scheme name: widevine, playready or clearkey; other names as given.
     */
    public static String getSystem(String scheme) {
        // Matching ignores case under US rules, so "WideVine" maps like "widevine". Null is
        // matched as "" and falls to default, which returns null.
        switch (scheme == null ? "" : scheme.toLowerCase(Locale.US)) {
            case "widevine":
                return "com.widevine.alpha";
            case "playready":
                return "com.microsoft.playready";
            case "clearkey":
                return "org.w3.clearkey";
            default:
                // Unknown names pass through with their original case.
                return scheme;
        }
    }

    /**
     * Value of the Authorization header for an access token.
     */
    public static String getAuthorisation(String token) {
        // Plain concatenation: "abc" becomes "Bearer abc". getParams calls this only with a
        // non-empty token.
        return "Bearer " + token;
    }
}
