/*
 * Pairs a view event kind with a Details object. Only the Details fields that kind names are
 * meaningful, and the rest keep their Java defaults of 0 or null.
 */
package com.alletec.doris.custom.ui.view;

import androidx.annotation.NonNull;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;

/**
 * An event from the player view; {@link #details} carries the fields its {@link Event} uses.
 */
public class DorisViewEvent {

    /**
     * The Details field comments list which kinds read a value. Kinds named there by none, such as
     * playButtonTap or hostDestroyed, carry no values.
     */
    public enum Event {
        playButtonTap,
        pauseButtonTap,
        forwardLiveButtonTap,
        liveBadgeButtonTap,
        seekTap,
        rewindButtonTap,
        forwardButtonTap,
        seekBarValueChanged,
        resumeButtonTap,
        restartButtonTap,
        watchFromBeginningTap,
        watchFromLiveTap,
        audioTrackSelected,
        subtitleSelected,
        playbackRateChanged,
        playbackQualitySettingChanged,
        relatedVideoSelected,
        relatedVideoSelectedPrevious,
        relatedVideoSelectedNext,
        relatedVideoSelectedAutoNext,
        requestPreviewImage,
        requestNerdStats,
        hostDestroyed,
        hostStarted,
        hostStopped
    }

    /** Values of an event; only those its event uses are set. */
    public static class Details {
        /** seekTap, rewindButtonTap, forwardButtonTap: offset in milliseconds. */
        public long seekBy;
        /** seekBarValueChanged, requestPreviewImage: position in milliseconds. */
        public long position;
        /** audioTrackSelected, subtitleSelected */
        public TrackSelectionOverride selectedTrack;
        /** playbackRateChanged */
        public float playbackSpeed;
        /** playbackQualitySettingChanged: the chosen video format, or null for automatic. */
        public Format playbackQuality;
    }

    /**
     * Final, so an event's kind never changes after construction.
     */
    @NonNull public final Event event;

    @NonNull public final Details details;

    /**
     * Keeps the given Details object itself, not a copy. One Details shared across events, as the
     * example does, shows later changes through every event built with it.
     */
    public DorisViewEvent(@NonNull Event event, @NonNull Details details) {
        this.event = event;
        this.details = details;
    }
}
