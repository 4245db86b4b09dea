/*
 * Persists a first-in, first-out queue of LogQueueItem as one JSON string in private shared
 * preferences. Every change reads the whole list, edits it and writes it all back. The public
 * methods are synchronized on the manager, so one instance never interleaves these
 * read-modify-write steps. The field names downloadId, sessionId and action form the stored
 * format, shared by getLogQueue and store.
 */
package com.telrorix.shield.downloads.logging;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracking calls that could not be sent yet, kept in shared preferences as a JSON array so the
 * queue outlives the process.
 */
public class LogQueueManager {

    /**
     * A snapshot of the queue; changing it does not change the stored queue.
     */
    public static class LogQueue {
        public final List<LogQueueItem> items;

        LogQueue(List<LogQueueItem> items) {
            this.items = items;
        }
    }

    private static final String KEY = "log_queue";

    private final SharedPreferences preferences;

    public LogQueueManager(Context context) {
        preferences = context.getSharedPreferences("shield_download_log_queue", Context.MODE_PRIVATE);
    }

    /**
     * A copy of the stored queue, oldest item first.
     */
    public synchronized LogQueue getLogQueue() {
        List<LogQueueItem> items = new ArrayList<>();
        try {
            // A missing key reads as an empty array, which gives an empty queue.
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // sessionId may be absent. action must be an enum name exactly, or valueOf throws
                // IllegalArgumentException.
                items.add(new LogQueueItem(json.getString("downloadId"), json.optString("sessionId", null),
                        LogQueueItem.DownloadAction.valueOf(json.getString("action"))));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // One unreadable entry drops the whole queue, not just that entry. The stored string
            // stays as it is until the next add overwrites it.
            items.clear();
        }
        return new LogQueue(items);
    }

    public synchronized void add(LogQueueItem item) {
        List<LogQueueItem> items = getLogQueue().items;
        items.add(item);
        store(items);
    }

    /**
     * Removes the first item equal to item, if any.
     */
    public synchronized void remove(LogQueueItem item) {
        List<LogQueueItem> items = getLogQueue().items;
        // Nothing is written when no equal item is found.
        if (items.remove(item)) {
            store(items);
        }
    }

    private void store(List<LogQueueItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (LogQueueItem item : items) {
                array.put(new JSONObject()
                        .put("downloadId", item.downloadId)
                        .put("sessionId", item.sessionId)
                        .put("action", item.action.name()));
            }
        } catch (JSONException e) {
            // Wrapped unchecked so that add and remove need no throws clause.
            throw new IllegalStateException(e);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // read in this process already sees the new queue.
        preferences.edit().putString(KEY, array.toString()).apply();
    }
}
