/*
 * Connects a player UI view, a player and an optional extra listener. User actions arriving
 * through onViewEvent become player calls, while player and ad events arriving through
 * onPlayerEvent and onAdEvent update the view and, for ads, the playback speed or stream session
 * id. Once past its own checks, each of the three handlers passes the same event on to output when
 * one is set. The last reported player state is kept in currentPlayerState and decides whether the
 * shared picture-in-picture manager may enter picture-in-picture, and that manager calls back into
 * this glue for play, pause and mode changes.
 */
package com.alletec.doris.custom.ui;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;

import com.alletec.doris.DorisPlayerInput;
import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.DorisViewInput;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.pip.PictureInPictureManager;

/**
 * This class acts as glue between {@link DorisViewInput}, {@link DorisOutput} and {@link DorisPlayerInput}.
 * Every {@link DorisViewEvent} received from {@link DorisViewInput} and will be forwarded to {@link  DorisPlayerInput} if {@link #player} is not null.
 * {@link DorisGlue} also implements {@link DorisOutput} listener callbacks which will update the view.
 *
 * <p>Both {@link #view} and {@link #player} must be set</p>
 *
 */
public class DorisGlue implements DorisOutput, PictureInPictureManager.EventListener {

    /**
     * Log tag built from the fully qualified class name, so messages carry the package as well.
     */
    private static final String TAG = DorisGlue.class.getName();

    /**
     * Target of view updates, set through setView. onPlayerEvent, onAdEvent and the
     * picture-in-picture callbacks use it without a null check, so it must be set before those
     * events arrive.
     */
    @Nullable private DorisViewInput view;

    /**
     * Receiver of user commands. Until setPlayer is called, onViewEvent drops view events, while
     * the other handlers use this field unchecked.
     */
    @Nullable private DorisPlayerInput player;

    /**
     * Optional extra listener that receives each event after this glue has acted on it. When it is
     * null, nothing is forwarded.
     */
    @Nullable private DorisOutput output;

    /**
     * Process-wide singleton captured once at construction. shouldPausePlaybackOnStop calls
     * getInstance() directly instead of reading this field.
     */
    @NonNull
    private PictureInPictureManager pictureInPictureManager = PictureInPictureManager.getInstance();

    /**
     * State from the most recent STATE_CHANGED event. It is null until the first one arrives and
     * is read by the picture-in-picture checks.
     */
    @Nullable
    private DorisPlayerEvent.State currentPlayerState;

    public void setView(@NonNull DorisViewInput view) {
        this.view = view;
    }

    public void setPlayer(@NonNull DorisPlayerInput player) {
        this.player = player;
    }

    /**
     * Replaces any earlier output rather than adding to it, so only one listener receives
     * forwarded events. Passing null stops forwarding.
     */
    public void setOutput(@Nullable DorisOutput output) {
        this.output = output;
    }

    /**
     * Registers with the shared singleton manager. Only the hostDestroyed view event removes this
     * listener, with or without a player, so until then the manager keeps a reference to this glue.
     */
    public DorisGlue() {
        pictureInPictureManager.addEventListener(this);
    }

    // region ViewInput
    @Override
    public void onViewEvent(@NonNull DorisViewEvent event) {

        // View events that arrive before setPlayer are dropped. Because of the early return they
        // are not forwarded to output either. hostDestroyed still unregisters from the singleton.
        if (player == null) {
            if (event.event == DorisViewEvent.Event.hostDestroyed) {
                pictureInPictureManager.removeEventListener(this);
            }
            Log.w(TAG, "Player is not attached yet, ignoring view event.");
            return;
        }

        // Each event in this switch maps to at most one player action. Events without a case here
        // are only forwarded to output.
        switch (event.event) {
            case playButtonTap:
                player.play();
                break;
            case pauseButtonTap:
                player.pause();
                break;
            case forwardLiveButtonTap:
            case liveBadgeButtonTap:
                player.seekToDefaultPosition();
                break;
            case seekTap:
            case rewindButtonTap:
            case forwardButtonTap:
                player.seekBy(event.details.seekBy);
                break;
            case seekBarValueChanged:
                player.seekTo(event.details.position);
                break;
            case resumeButtonTap:
                player.play();
                break;
            case restartButtonTap:
                // The resume point is reset before playing. Live content gets C.TIME_UNSET,
                // meaning no fixed position, and anything else gets 0, so a VOD restart begins
                // from the start.
                player.setResumePosition(player.getCurrentVideoType().isLive() ? C.TIME_UNSET : 0);
                player.play();
                break;
            case watchFromBeginningTap:
                player.seekTo(0);
                break;
            case watchFromLiveTap:
                // Passes Media3's unset-time marker instead of a real position. How the marker is
                // handled is up to the player's seekTo.
                player.seekTo(C.TIME_UNSET);
                break;
            case audioTrackSelected:
            case subtitleSelected:
                player.selectTrack(event.details.selectedTrack);
                break;
            case playbackRateChanged:
                player.setPlaybackSpeed(event.details.playbackSpeed);
                break;
            case playbackQualitySettingChanged:
                player.setPlaybackQuality(event.details.playbackQuality);
                break;
            case relatedVideoSelected:
            case relatedVideoSelectedPrevious:
            case relatedVideoSelectedNext:
            case relatedVideoSelectedAutoNext:
                // For a related video, this glue only pauses playback. The event still reaches
                // output below.
                player.pause();
                break;
            case requestPreviewImage:
                long position = event.details.position;
                // The preview frame comes back as a return value and is passed to the view
                // together with the same requested position.
                Bitmap previewBitmap = player.requestPreviewImage(position);
                view.showPreviewImage(previewBitmap, position);
                break;
            case requestNerdStats:
                PlaybackStats playbackStats = player.requestPlaybackStats();
                view.updatePlaybackStats(playbackStats);
                break;
            case hostDestroyed:
                // Unregisters from the singleton before releasing, so the manager no longer calls
                // play or pause through this glue on a released player.
                pictureInPictureManager.removeEventListener(this);
                player.release();
                break;
            case hostStarted:
                player.activateMediaSession();
                // When the host comes back to the foreground, playback resumes automatically only
                // while an ad is playing or the content is live. Other content is not restarted
                // here.
                if (view.viewModel.visibilityViewModel.isAdPlaying || (player.getCurrentVideoType() == VideoType.LIVE)) {
                    player.play();
                }
                break;
            case hostStopped:
                // Skipped in picture-in-picture mode and for audio-only content, so playback keeps
                // running while the host is stopped.
                if (shouldPausePlaybackOnStop()) {
                    player.deactivateMediaSession();
                    player.pause();
                }
                break;
        }

        // Output is notified only after the player call, so it sees each event once the command
        // has already been issued.
        if (output != null) {
            output.onViewEvent(event);
        }
    }
    // endregion

    // region OutboundPlayerInput events

    @Override
    public void onPlayerEvent(@NonNull DorisPlayerEvent event) {
        // Unlike onViewEvent, this handler has no null guard. Both view and player must be set
        // before the player emits events.
        switch (event.event) {
            case STATE_CHANGED:
                applyNewState(event);
                break;
            case VIDEO_TYPE_CHANGED:
                view.viewModel.visibilityViewModel.videoType = player.getCurrentVideoType();
                break;
            case POSITION_CHANGED:
                // The video type is refreshed on every position update as well as on
                // VIDEO_TYPE_CHANGED, so the visibility model follows the player's current type.
                view.viewModel.visibilityViewModel.videoType = player.getCurrentVideoType();
                view.updatePosition(event.details.windowStartTimeMs,event.details.currentPosition, event.details.bufferedPosition, event.details.duration);
                break;
            case ASPECT_RATIO_CHANGED:
                view.updateAspectRatio(event.details.aspectRatio);
                break;
            case TRACK_INFO_CHANGED:
                view.updateTracks(event.details.tracks);
                break;
            case TRACK_SELECT_CHANGED:
                view.updateTrackSelectChanged(event.details.tracks);
                break;
            case CUE_CHANGED:
                view.showCues(event.details.cues);
                break;
            case TIMELINE_READY:
                view.onTimelineReady(event.details.defaultPosition, event.details.duration);
                break;
            case RENDERED_FIRST_FRAME:
                view.openShutter();
                break;
            case ERROR:
                view.viewModel.settingsViewModel.setPlayerError(event.details.error);
                view.showGenericError();
                break;
        }

        if (output != null) {
            output.onPlayerEvent(event);
        }
    }
    // endregion

    // region Output Ad events

    @Override
    public void onAdEvent(@NonNull DorisAdEvent event) {
        // Ad events drive the view's ad state. Break start and end also change the player's speed.
        switch (event.event) {
            case AD_STARTED:
            case AD_RESUMED:
                view.onAdResume();
                break;
            case AD_PAUSED:
                view.onAdPause();
                break;
            case AD_BREAK_STARTED:
                // Ads play at normal speed for the whole break, whatever speed the user had
                // chosen.
                player.setPlaybackSpeed(1.0f);
                view.onAdBreakStarted();
                break;
            case AD_BREAK_ENDED:
                // The user's chosen speed is read back from the settings model. For example, a
                // speed of 1.5 picked before the break is applied again once it ends.
                player.setPlaybackSpeed(view.viewModel.settingsViewModel.getPlaybackSpeed());
                view.onAdBreakEnded();
                break;
            case AD_MARKERS_CHANGED:
                DorisAdEvent.AdMarkers adMarkers = event.details.adMarkers;
                if (event.details.adType == DorisAdEvent.AdType.IMA_DAI) {
                    // Set the streamId used for DAI stitched streams
                    player.setStreamSessionId(event.details.streamId);
                }
                view.onAdMarkersChanged(adMarkers.adGroupTimesMs, adMarkers.playedAdGroups);
                break;
            case ERROR:
                // Ad errors are only logged here. The event is still forwarded to output.
                Log.e(TAG, "Ad exception", event.details.error);
                break;
        }

        if (output != null) {
            output.onAdEvent(event);
        }
    }
    // endregion


    private void applyNewState(@NonNull DorisPlayerEvent event) {
        // The state is stored before the picture-in-picture flag is computed, because
        // canEnterInPictureInPictureMode reads this field. For example, a PLAYING event for video
        // that is not audio-only sets the flag to true, and any other state sets it to false.
        this.currentPlayerState = event.details.state;
        pictureInPictureManager.setCanEnterInPictureInPicture(canEnterInPictureInPictureMode());
        // The loading indicator is hidden for every state and shown again only for LOADING and
        // BUFFERING, so moving into any other state clears it.
        view.hideLoading();

        switch (event.details.state) {
            case LOADING:
            case BUFFERING:
                view.showLoading();
                break;
            case PREPARED:
                view.viewModel.visibilityViewModel.videoType = player.getCurrentVideoType();
                view.showPrepared();
                break;
            case PLAYING:
                // Only PLAYING and PAUSED report to the picture-in-picture manager, each together
                // with the current video type.
                pictureInPictureManager.updatePlaybackState(true, player.getCurrentVideoType());
                view.showPlaying();
                break;
            case PAUSED:
                pictureInPictureManager.updatePlaybackState(false, player.getCurrentVideoType());
                view.showPaused();
                break;
            case ENDED:
                view.showRestart();
                break;
        }
    }

    @Override
    public void onPictureInPicturePlayRequest() {
        // Requests from the picture-in-picture controls go straight to the player, which must
        // already be set.
        player.play();
    }

    @Override
    public void onPictureInPicturePauseRequest() {
        player.pause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPictureMode) {
        // The visibility model is updated first, so it already holds the new value when
        // updatePictureInPictureMode runs.
        view.viewModel.visibilityViewModel.isInPictureInPictureMode = inPictureInPictureMode;
        view.updatePictureInPictureMode(inPictureInPictureMode);
    }

    private boolean canEnterInPictureInPictureMode() {
        // Picture-in-picture is allowed only while playing, and never for audio-only content.
        return isCurrentStatePlaying() && !view.viewModel.visibilityViewModel.isAudioOnly;
    }

    private boolean isCurrentStatePlaying() {
        return currentPlayerState == DorisPlayerEvent.State.PLAYING;
    }

    private boolean isCurrentStatePaused() {
        return currentPlayerState == DorisPlayerEvent.State.PAUSED;
    }

    /**
     * Returns false, which keeps playback running, when picture-in-picture is active or the
     * content is audio-only. Otherwise it returns true.
     */
    private boolean shouldPausePlaybackOnStop() {

        if (PictureInPictureManager.getInstance().isInPictureInPictureMode()) {
            return false;
        }

        if (view.viewModel.visibilityViewModel.isAudioOnly) {
            return false;
        }

        return true;
    }
}
