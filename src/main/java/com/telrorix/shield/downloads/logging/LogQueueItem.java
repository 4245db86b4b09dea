/*
 * A value type for one pending tracking call. It is compared by all three fields, so a queue can
 * find and remove the matching entry.
 */
package com.telrorix.shield.downloads.logging;

import java.util.Objects;

/**
 * A tracking call waiting to be sent: the backend download id, the session id and the action.
 * Items are equal when all three are.
 */
public class LogQueueItem {

    public enum DownloadAction {
        DOWNLOADED, DELETED
    }

    public final String downloadId;
    /**
     * May be null: LogQueueManager reads it with optString and a null default.
     */
    public final String sessionId;
    public final DownloadAction action;

    public LogQueueItem(String downloadId, String sessionId, DownloadAction action) {
        this.downloadId = downloadId;
        this.sessionId = sessionId;
        this.action = action;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LogQueueItem)) {
            return false;
        }
        LogQueueItem other = (LogQueueItem) o;
        // Objects.equals lets a null sessionId match another null sessionId.
        return Objects.equals(downloadId, other.downloadId) && Objects.equals(sessionId, other.sessionId)
                && action == other.action;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal items always give equal
        // hashes.
        return Objects.hash(downloadId, sessionId, action);
    }
}
