/*
 * Base class of the player view the glue drives. Its viewModel holds visibility flags and settings
 * in public objects that callers read and change in place. The abstract methods are callbacks that
 * subclasses implement to show positions, tracks, cues, ads, loading and play states, and errors.
 * One ViewModel is created per view and kept for its life.
 */
package com.alletec.doris.custom.ui.view;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;

import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.entity.VideoType;

/**
 * The player view as the glue drives it: its {@link #viewModel} and what it shows.
 */
public abstract class DorisViewInput {

    /** What the view shows and hides by. */
    public static class VisibilityViewModel {
        /**
         * Public and mutable, false until set.
         */
        public boolean isAdPlaying;
        /**
         * Null until someone sets it.
         */
        public VideoType videoType;
        public boolean isInPictureInPictureMode;
        public boolean isAudioOnly;
    }

    /** Values of the settings the view shows. */
    public static class SettingsViewModel {
        /**
         * Null means no error is held.
         */
        @Nullable private PlaybackException playerError;
        /**
         * Starts at the normal rate of 1.0, so the glue has a speed to restore even before the
         * user chooses one.
         */
        private float playbackSpeed = 1.0f;

        public void setPlayerError(@Nullable PlaybackException playerError) {
            this.playerError = playerError;
        }

        @Nullable
        public PlaybackException getPlayerError() {
            return playerError;
        }

        /** Speed the user chose; the glue restores it after an ad break. */
        public void setPlaybackSpeed(float playbackSpeed) {
            this.playbackSpeed = playbackSpeed;
        }

        public float getPlaybackSpeed() {
            return playbackSpeed;
        }
    }

    public static class ViewModel {
        /**
         * Final, so both sub-models are the same objects for the view's whole life. Callers keep
         * references and change them in place.
         */
        public final VisibilityViewModel visibilityViewModel = new VisibilityViewModel();
        public final SettingsViewModel settingsViewModel = new SettingsViewModel();
    }

    /**
     * One per view instance, created with it.
     */
    public final ViewModel viewModel = new ViewModel();

    /**
     * previewImage is null when the player has no preview for positionMs.
     */
    public abstract void showPreviewImage(@Nullable Bitmap previewImage, long positionMs);

    public abstract void updatePlaybackStats(PlaybackStats playbackStats);

    /**
     * All four values are in milliseconds, as carried by a POSITION_CHANGED player event.
     */
    public abstract void updatePosition(long windowStartTimeMs, long currentPosition, long bufferedPosition, long duration);

    public abstract void updateAspectRatio(float aspectRatio);

    public abstract void updateTracks(Tracks tracks);

    public abstract void updateTrackSelectChanged(Tracks tracks);

    public abstract void showCues(CueGroup cues);

    /**
     * Both values are in milliseconds, as carried by TIMELINE_READY.
     */
    public abstract void onTimelineReady(long defaultPosition, long duration);

    /** Uncovers the video once its first frame is rendered. */
    public abstract void openShutter();

    public abstract void showGenericError();

    public abstract void onAdResume();

    public abstract void onAdPause();

    public abstract void onAdBreakStarted();

    public abstract void onAdBreakEnded();

    /**
     * Index i of both arrays describes the same ad break: its time and whether it was played.
     */
    public abstract void onAdMarkersChanged(long[] adGroupTimesMs, boolean[] playedAdGroups);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void showPrepared();

    public abstract void showPlaying();

    public abstract void showPaused();

    public abstract void showRestart();

    /**
     * Told on both entering and leaving picture in picture.
     */
    public abstract void updatePictureInPictureMode(boolean inPictureInPictureMode);
}
