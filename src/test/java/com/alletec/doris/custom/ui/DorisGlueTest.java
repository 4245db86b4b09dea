/*
 * Robolectric tests that drive DorisGlue by hand and check the order in which it calls the player,
 * the view and the output. The player is a dynamic proxy and the view and output are fakes. Each
 * appends the name and arguments of every call to one shared log, so one joined string shows the
 * whole sequence. Output entries carry a > prefix. Each test wires the glue with setView,
 * setPlayer and sometimes setOutput, sends events, then compares the joined log with the expected
 * string.
 */
package com.alletec.doris.custom.ui;

import static com.alletec.doris.custom.ui.view.DorisViewEvent.Event.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;

import com.alletec.doris.DorisPlayerInput;
import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.DorisViewInput;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.DorisPlayerEvent.State;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.pip.PictureInPictureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DorisGlueTest {

    /**
     * Shared by the proxy player and both fakes; log() joins it with commas for comparison.
     */
    private final List<String> log = new ArrayList<>();
    private final FakeView view = new FakeView();
    /**
     * Changed in the middle of a test to switch how restart and hostStarted behave.
     */
    private VideoType videoType = VideoType.LIVE;
    /** Logs calls as name[args] (so does the view); getCurrentVideoType answers videoType. */
    private final DorisPlayerInput player = (DorisPlayerInput) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {DorisPlayerInput.class}, (p, m, args) -> {
                // Answered without logging, so the type query never shows up in the expected
                // strings.
                if (m.getName().equals("getCurrentVideoType")) return videoType;
                // Arrays.toString of the arguments gives entries such as seekBy[-10]; a call
                // without arguments logs only its name.
                log.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
                // Every other player call returns null, so any value the glue asks the player for
                // is null.
                return null;
            });
    private final DorisGlue glue = new DorisGlue();

    /** View events reach the player, then the output; events before setPlayer are dropped. */
    @Test
    public void viewEventsReachPlayerThenOutput() {
        glue.setView(view);
        glue.setOutput(new FakeOutput());
        // No player is set yet, so the event is dropped and not even the output hears of it.
        glue.onViewEvent(viewEvent(playButtonTap));
        assertEquals("", log());

        glue.setPlayer(player);
        // With a LIVE type, rewind seeks by -10 and a seek-bar change seeks to -10. Restart sets
        // the resume position to C.TIME_UNSET, then plays. A preview request goes to both the
        // player and the view. hostStarted activates the media session and plays. hostStopped
        // deactivates the session and pauses.
        for (DorisViewEvent.Event e : Arrays.asList(rewindButtonTap, seekBarValueChanged, restartButtonTap,
                requestPreviewImage, hostStarted, hostStopped)) {
            glue.onViewEvent(viewEvent(e));
        }
        // For VOD, restart resumes from 0, hostStarted activates the session without playing, and
        // hostDestroyed releases the player.
        videoType = VideoType.VOD;
        glue.onViewEvent(viewEvent(restartButtonTap));
        glue.onViewEvent(viewEvent(hostStarted));
        glue.onViewEvent(viewEvent(hostDestroyed));
        // For each event, the player and view calls come first, then the >event entry from the
        // output.
        assertEquals("seekBy[-10], >rewindButtonTap, seekTo[-10], >seekBarValueChanged,"
                + " setResumePosition[" + C.TIME_UNSET + "], play, >restartButtonTap,"
                + " requestPreviewImage[-10], showPreviewImage[null, -10], >requestPreviewImage, activateMediaSession,"
                + " play, >hostStarted, deactivateMediaSession, pause, >hostStopped, setResumePosition[0], play,"
                + " >restartButtonTap, activateMediaSession, >hostStarted, release, >hostDestroyed", log());
    }

    /** Player events update the view, ad events the view and player, then the output. */
    @Test
    public void playerAndAdEventsUpdateViewThenOutput() {
        glue.setView(view);
        glue.setPlayer(player);
        glue.setOutput(new FakeOutput());
        DorisPlayerEvent.Details d = new DorisPlayerEvent.Details();
        d.currentPosition = 5;
        // One Details object feeds both events below.
        d.error = new PlaybackException("boom", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        // With currentPosition 5 and the other details at their defaults, the view gets
        // updatePosition[0, 5, 0, 0].
        glue.onPlayerEvent(new DorisPlayerEvent(DorisPlayerEvent.Event.POSITION_CHANGED, d));
        glue.onPlayerEvent(new DorisPlayerEvent(DorisPlayerEvent.Event.ERROR, d));
        // ERROR shows the generic error and also stores the same exception object on the settings
        // view model.
        assertSame(d.error, view.viewModel.settingsViewModel.getPlayerError());

        // A non-default speed, so the test can see it forced to 1.0 during an ad break and
        // restored afterwards.
        view.viewModel.settingsViewModel.setPlaybackSpeed(1.5f);
        DorisAdEvent.Details a = new DorisAdEvent.Details();
        // One marker at 60, already played.
        a.adMarkers = new DorisAdEvent.AdMarkers(new long[] {60}, new boolean[] {true});
        a.streamId = "s1";
        // Enum order drives the expected string. AD_STARTED and AD_RESUMED both resume, and
        // AD_PAUSED pauses. AD_BREAK_STARTED sets speed 1.0 before onAdBreakStarted, and
        // AD_BREAK_ENDED restores 1.5 before onAdBreakEnded. The ad ERROR reaches only the output.
        for (DorisAdEvent.Event e : DorisAdEvent.Event.values()) {
            glue.onAdEvent(new DorisAdEvent(e, a));
        }
        // With IMA DAI, the stream id s1 is set before the markers are passed on; with no ad type
        // it is not set.
        a.adType = DorisAdEvent.AdType.IMA_DAI;
        glue.onAdEvent(new DorisAdEvent(DorisAdEvent.Event.AD_MARKERS_CHANGED, a));
        glue.onViewEvent(viewEvent(hostDestroyed));
        // FakeView prints the marker arrays with deepToString, so they read [60] and [true].
        assertEquals("updatePosition[0, 5, 0, 0], >POSITION_CHANGED, showGenericError,"
                + " >ERROR, onAdResume, >AD_STARTED, onAdResume, >AD_RESUMED, onAdPause,"
                + " >AD_PAUSED, setPlaybackSpeed[1.0], onAdBreakStarted, >AD_BREAK_STARTED, setPlaybackSpeed[1.5],"
                + " onAdBreakEnded, >AD_BREAK_ENDED, onAdMarkersChanged[[60], [true]], >AD_MARKERS_CHANGED, >ERROR,"
                + " setStreamSessionId[s1], onAdMarkersChanged[[60], [true]], >AD_MARKERS_CHANGED, release,"
                + " >hostDestroyed", log());
    }

    /** Picture in picture through the manager, only while PLAYING and not audio-only. */
    @Test
    public void pictureInPictureGoesThroughTheManager() throws Exception {
        // The manager is process-wide; attaching an activity is what lets it enter picture in
        // picture.
        PictureInPictureManager manager = PictureInPictureManager.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.attach(activity);
        glue.setView(view);
        glue.setPlayer(player);
        // While PAUSED, the request is refused.
        glue.onPlayerEvent(state(State.PAUSED));
        manager.requestEnterPictureInPicture();
        view.viewModel.visibilityViewModel.isAudioOnly = true;
        // Audio-only playback is refused as well, so the first assert sees no mode change.
        glue.onPlayerEvent(state(State.PLAYING));
        manager.requestEnterPictureInPicture();
        assertFalse(activity.isInPictureInPictureMode());
        view.viewModel.visibilityViewModel.isAudioOnly = false;
        // Only PLAYING with video lets the request through.
        glue.onPlayerEvent(state(State.PLAYING));
        manager.requestEnterPictureInPicture();
        assertTrue(activity.isInPictureInPictureMode());

        // Mode changes flow from the manager into the view model.
        manager.setInPictureInPictureMode(true);
        assertTrue(view.viewModel.visibilityViewModel.isInPictureInPictureMode);
        // From here on, only the calls caused by the PiP controls and the host count. No output is
        // set, so there are no > entries.
        log.clear();
        // The pause control pauses the player. The PAUSED state that follows gives the view
        // hideLoading and showPaused.
        tapAction(activity, PictureInPictureManager.CONTROL_TYPE_PAUSE);
        glue.onPlayerEvent(state(State.PAUSED));
        tapAction(activity, PictureInPictureManager.CONTROL_TYPE_PLAY);
        // While in picture in picture, hostStopped logs nothing.
        glue.onViewEvent(viewEvent(hostStopped));
        view.viewModel.visibilityViewModel.isAudioOnly = true;
        // Leaving picture in picture gives the view updatePictureInPictureMode[false].
        manager.setInPictureInPictureMode(false);
        // Two hostStopped events follow, one audio-only and one not, but the expected log holds
        // only one deactivateMediaSession, pause pair between them.
        glue.onViewEvent(viewEvent(hostStopped));
        view.viewModel.visibilityViewModel.isAudioOnly = false;
        glue.onViewEvent(viewEvent(hostStopped));
        glue.onViewEvent(viewEvent(hostDestroyed));
        // After hostDestroyed, neither this control nor the second mode change logs anything.
        tapAction(activity, PictureInPictureManager.CONTROL_TYPE_PLAY);
        manager.setInPictureInPictureMode(false);
        manager.detach();
        assertEquals("pause, hideLoading, showPaused, play, updatePictureInPictureMode[false],"
                + " deactivateMediaSession, pause, release", log());
    }

    /** Sends the remote action's pending intent (made when shown). */
    private static void tapAction(Activity activity, int controlType) throws Exception {
        // Action and package must match the intent the manager made, or the lookup below finds
        // nothing.
        Intent intent = new Intent(PictureInPictureManager.ACTION_MEDIA_CONTROL).setPackage(activity.getPackageName());
        // With FLAG_NO_CREATE, getBroadcast returns null when no such intent exists for this
        // request code. send() then throws, so the test fails if the control was never shown.
        PendingIntent.getBroadcast(activity, controlType, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send();
        // The broadcast is delivered on the main looper; idling it runs the receiver before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String log() {
        return String.join(", ", log);
    }

    private static DorisViewEvent viewEvent(DorisViewEvent.Event e) {
        DorisViewEvent.Details d = new DorisViewEvent.Details();
        // Seek amount and position are both -10, the value seen in seekBy, seekTo and
        // requestPreviewImage.
        d.seekBy = d.position = -10;
        return new DorisViewEvent(e, d);
    }

    private static DorisPlayerEvent state(State state) {
        DorisPlayerEvent.Details d = new DorisPlayerEvent.Details();
        d.state = state;
        return new DorisPlayerEvent(DorisPlayerEvent.Event.STATE_CHANGED, d);
    }

    private class FakeOutput implements DorisOutput {
        /**
         * The > prefix keeps output entries apart from player and view calls.
         */
        public void onViewEvent(DorisViewEvent e) { log.add(">" + e.event); }
        public void onPlayerEvent(DorisPlayerEvent e) { log.add(">" + e.event); }
        public void onAdEvent(DorisAdEvent e) { log.add(">" + e.event); }
    }

    /**
     * Each method forwards its arguments to r, which logs it by name.
     */
    private class FakeView extends DorisViewInput {
        private void r(Object... args) {
            // Index 0 is getStackTrace, 1 is r, and 2 is the FakeView method that called r, whose
            // name becomes the log entry.
            String name = Thread.currentThread().getStackTrace()[2].getMethodName();
            // deepToString prints array arguments by their contents.
            log.add(name + (args.length == 0 ? "" : Arrays.deepToString(args)));
        }
        public void showPreviewImage(Bitmap b, long at) { r(b, at); }
        public void updatePlaybackStats(PlaybackStats s) { r(s); }
        public void updatePosition(long a, long b, long c, long d) { r(a, b, c, d); }
        public void updateAspectRatio(float ratio) { r(ratio); }
        public void updateTracks(Tracks t) { r(t); }
        public void updateTrackSelectChanged(Tracks t) { r(t); }
        public void showCues(CueGroup c) { r(c); }
        public void onTimelineReady(long at, long duration) { r(at, duration); }
        public void openShutter() { r(); }
        public void showGenericError() { r(); }
        public void onAdResume() { r(); }
        public void onAdPause() { r(); }
        public void onAdBreakStarted() { r(); }
        public void onAdBreakEnded() { r(); }
        public void onAdMarkersChanged(long[] times, boolean[] played) { r(times, played); }
        public void showLoading() { r(); }
        public void hideLoading() { r(); }
        public void showPrepared() { r(); }
        public void showPlaying() { r(); }
        public void showPaused() { r(); }
        public void showRestart() { r(); }
        public void updatePictureInPictureMode(boolean inPip) { r(inPip); }
    }
}
