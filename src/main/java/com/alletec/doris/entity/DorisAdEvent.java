/*
 * Pairs an ad event kind with a Details object. Only the fields named for that kind are
 * meaningful, and the rest stay null. AdMarkers groups the ad break times with their played flags
 * for AD_MARKERS_CHANGED.
 */
package com.alletec.doris.entity;

import androidx.annotation.NonNull;

/**
 * An event from the ads player; {@link #details} carries the fields its {@link Event} uses.
 */
public class DorisAdEvent {

    /**
     * AD_MARKERS_CHANGED carries markers and, for IMA_DAI, a stream id. ERROR carries an
     * exception, and the other kinds carry nothing.
     */
    public enum Event {
        AD_STARTED,
        AD_RESUMED,
        AD_PAUSED,
        AD_BREAK_STARTED,
        AD_BREAK_ENDED,
        AD_MARKERS_CHANGED,
        ERROR
    }

    public enum AdType {
        /** IMA dynamic ad insertion: ads stitched into the stream server side. */
        IMA_DAI
    }

    /** Ad break positions on the time bar and whether each has been played. */
    public static class AdMarkers {
        /**
         * Held as given, not copied, and read by index together with playedAdGroups.
         */
        public final long[] adGroupTimesMs;
        public final boolean[] playedAdGroups;

        public AdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups) {
            this.adGroupTimesMs = adGroupTimesMs;
            this.playedAdGroups = playedAdGroups;
        }
    }

    /** Values of an event; only those its event uses are set. */
    public static class Details {
        /** AD_MARKERS_CHANGED */
        public AdMarkers adMarkers;
        /**
         * Set with AD_MARKERS_CHANGED so a stream id can be told apart by ad type.
         */
        public AdType adType;
        /** AD_MARKERS_CHANGED of IMA_DAI: the stream session id. */
        public String streamId;
        /** ERROR */
        public Exception error;
    }

    @NonNull public final Event event;

    @NonNull public final Details details;

    /**
     * Keeps the given Details object itself, so one Details can serve several events.
     */
    public DorisAdEvent(@NonNull Event event, @NonNull Details details) {
        this.event = event;
        this.details = details;
    }
}
