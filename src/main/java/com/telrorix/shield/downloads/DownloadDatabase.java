/*
 * Keeps one row per download in a single SQLite table (version 1), keyed by asset id. insertAsset
 * creates the row, and the update methods change columns of the row with that id. queryDownloads
 * filters rows by state and maps each row back to an AssetData. It turns NULL expiry or play time
 * into null and the JSON image and subtitle texts back into maps.
 */
package com.telrorix.shield.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DownloadState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The stored downloads: one row per asset in one table. Images and subtitles are stored as JSON
 * objects of key to local path.
 */
class DownloadDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "assets";

    DownloadDatabase(Context context) {
        // Raising the version makes SQLiteOpenHelper call onUpgrade on existing databases, and
        // onUpgrade leaves the table as it is.
        super(context, "shield_downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key. expiry_date, play_time, images and subtitles start as NULL and
        // are set only by later updates.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, extra_data TEXT, url TEXT,"
                + " playback_url TEXT, language TEXT, quality TEXT, progress REAL NOT NULL DEFAULT 0,"
                + " state TEXT NOT NULL, offline_license TEXT, download_id TEXT, expiry_date INTEGER,"
                + " play_time INTEGER, images TEXT, subtitles TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * Adds a row in state DOWNLOADING: the download is being added.
     */
    void insertAsset(String id, String title, String extraData, String url, String playbackUrl, String language,
                     String quality, double progress, String offlineLicense, String downloadId) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("extra_data", extraData);
        values.put("url", url);
        values.put("playback_url", playbackUrl);
        values.put("language", language);
        values.put("quality", quality);
        values.put("progress", progress);
        values.put("state", DownloadState.DOWNLOADING.name());
        values.put("offline_license", offlineLicense);
        values.put("download_id", downloadId);
        // insertOrThrow throws SQLException on a constraint failure, such as an id already stored,
        // instead of returning -1.
        getWritableDatabase().insertOrThrow(TABLE, null, values);
    }

    /**
     * Rows in any of the states, or all rows when states is null. oldestFirst orders them by
     * insertion, oldest first when true and newest first when false.
     */
    List<AssetData> queryDownloads(List<DownloadState> states, boolean oldestFirst) {
        String selection = null;
        String[] args = null;
        if (states != null) {
            // Builds one placeholder per state and binds the values as arguments. For example, two
            // states give "state IN (?,?)" with two argument strings.
            args = new String[states.size()];
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                args[i] = String.valueOf(states.get(i));
                placeholders.append(i == 0 ? "?" : ",?");
            }
            selection = "state IN (" + placeholders + ")";
        }
        List<AssetData> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null,
                oldestFirst ? "rowid ASC" : "rowid DESC")) {
            while (c.moveToNext()) {
                result.add(new AssetData(
                        string(c, "id"), string(c, "title"), string(c, "extra_data"), string(c, "url"),
                        string(c, "language"), string(c, "quality"), c.getDouble(c.getColumnIndexOrThrow("progress")),
                        DownloadState.valueOf(string(c, "state")), string(c, "offline_license"),
                        string(c, "download_id"), number(c, "expiry_date"), number(c, "play_time"),
                        map(string(c, "images")), map(string(c, "subtitles"))));
            }
        }
        return result;
    }

    /**
     * Stores the offline licence (Base64).
     */
    void updateOfflineLicense(String id, String offlineLicense) {
        update(id, "offline_license", offlineLicense);
    }

    void updateExtraData(String id, String extraData) {
        update(id, "extra_data", extraData);
    }

    /**
     * A null progress keeps the stored one.
     */
    void updateProgress(String id, Double progress, DownloadState state) {
        ContentValues values = new ContentValues();
        if (progress != null) {
            values.put("progress", progress);
        }
        values.put("state", state.name());
        update(id, values);
    }

    void updateLicenseExpiry(String id, Long expiry) {
        ContentValues values = new ContentValues();
        // A null expiry stores NULL, and a later query reads it back as null.
        values.put("expiry_date", expiry);
        update(id, values);
    }

    /**
     * Same as the one-argument form, but it also sets play_time, where null stores NULL.
     */
    void updateLicenseExpiry(String id, Long expiry, Long playTime) {
        ContentValues values = new ContentValues();
        values.put("expiry_date", expiry);
        values.put("play_time", playTime);
        update(id, values);
    }

    void deleteAsset(String id) {
        // Deleting an id that is not stored changes nothing and raises no error.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    /**
     * Stores the local paths of the asset's images and subtitles.
     */
    void insertFiles(String id, Map<String, String> images, Map<String, String> subtitles) {
        ContentValues values = new ContentValues();
        values.put("images", new JSONObject(images).toString());
        values.put("subtitles", new JSONObject(subtitles).toString());
        update(id, values);
    }

    private void update(String id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        update(id, values);
    }

    private void update(String id, ContentValues values) {
        // When no row has that id, nothing changes and no error is raised.
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{id});
    }

    private static String string(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Long number(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Checked first because getLong would turn NULL into 0.
        return c.isNull(index) ? null : c.getLong(index);
    }

    /**
     * A NULL column gives null, and an empty JSON object gives an empty map. The catch wraps the
     * whole loop, so a single unreadable value makes the whole result null, not just that entry.
     */
    private static Map<String, String> map(String json) {
        if (json == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }
}
