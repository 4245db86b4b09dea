/*
 * Commands for the player: playing and pausing, four kinds of seek and resume position, track,
 * speed and quality choice, and media session activation. It also serves two on-demand queries for
 * a preview image and playback statistics, plus the current video type. Its methods return nothing
 * except those three queries.
 */
package com.alletec.doris;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;

import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.entity.VideoType;

/**
 * What the player UI asks of the player. The glue forwards view events here.
 */
public interface DorisPlayerInput {

    void play();

    void pause();

    /** Seeks to the default position of the current window (the live edge for live content). */
    void seekToDefaultPosition();

    /** Seeks by the given offset in milliseconds, backwards when negative. */
    void seekBy(long offsetMs);

    /** Seeks to the given position in milliseconds, or C.TIME_UNSET for the default position. */
    void seekTo(long positionMs);

    /** Position to start from on the next play(), or C.TIME_UNSET for the default position. */
    void setResumePosition(long positionMs);

    /**
     * In the example the proxy answers this one call with VOD instead of printing it.
     */
    VideoType getCurrentVideoType();

    /** Selects an audio or subtitle track. */
    void selectTrack(TrackSelectionOverride track);

    /**
     * A multiplier of the normal rate. SettingsViewModel starts from 1.0 and keeps the user's
     * choice.
     */
    void setPlaybackSpeed(float speed);

    /** Limits video to the given format's quality, or lets the player choose when null. */
    void setPlaybackQuality(@Nullable Format quality);

    /** Returns the preview (thumbnail) for the given position, or null when there is none. */
    @Nullable
    Bitmap requestPreviewImage(long positionMs);

    /**
     * Returns the type DorisViewInput.updatePlaybackStats takes.
     */
    PlaybackStats requestPlaybackStats();

    void release();

    /**
     * Paired with deactivateMediaSession.
     */
    void activateMediaSession();

    void deactivateMediaSession();

    /** Stream session id of a server-side (DAI) stitched stream. */
    void setStreamSessionId(String streamSessionId);
}
