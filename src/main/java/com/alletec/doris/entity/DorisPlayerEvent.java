/*
 * Pairs a player event kind with a Details object. Only the fields documented for that kind are
 * meaningful, and the rest keep Java defaults of 0 or null. State lists the player's play states,
 * reported through STATE_CHANGED. Times are in milliseconds throughout.
 */
package com.alletec.doris.entity;

import androidx.annotation.NonNull;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;

/**
 * An event from the player; {@link #details} carries the fields its {@link Event} uses.
 */
public class DorisPlayerEvent {

    public enum Event {
        STATE_CHANGED,
        VIDEO_TYPE_CHANGED,
        POSITION_CHANGED,
        ASPECT_RATIO_CHANGED,
        TRACK_INFO_CHANGED,
        TRACK_SELECT_CHANGED,
        CUE_CHANGED,
        TIMELINE_READY,
        RENDERED_FIRST_FRAME,
        ERROR
    }

    /**
     * Reported only in the state field of a STATE_CHANGED event.
     */
    public enum State {
        LOADING,
        BUFFERING,
        PREPARED,
        PLAYING,
        PAUSED,
        ENDED
    }

    /** Values of an event; only those its event uses are set. */
    public static class Details {
        /** STATE_CHANGED */
        public State state;
        /** POSITION_CHANGED, all in milliseconds. */
        public long windowStartTimeMs;
        /**
         * POSITION_CHANGED values, in milliseconds.
         */
        public long currentPosition;
        public long bufferedPosition;
        /** POSITION_CHANGED and TIMELINE_READY, in milliseconds. */
        public long duration;
        /** TIMELINE_READY, in milliseconds. */
        public long defaultPosition;
        /** ASPECT_RATIO_CHANGED: width / height. */
        public float aspectRatio;
        /** TRACK_INFO_CHANGED and TRACK_SELECT_CHANGED */
        public Tracks tracks;
        /** CUE_CHANGED */
        public CueGroup cues;
        /** ERROR */
        public PlaybackException error;
    }

    @NonNull public final Event event;

    @NonNull public final Details details;

    /**
     * Keeps the given Details object itself rather than a copy.
     */
    public DorisPlayerEvent(@NonNull Event event, @NonNull Details details) {
        this.event = event;
        this.details = details;
    }
}
