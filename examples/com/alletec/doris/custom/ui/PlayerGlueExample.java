/*
 * Runs DorisGlue against a printing fake for each of its sides and prints every call the glue
 * makes. One Printer object serves as both view and output, and a reflective proxy stands in as
 * the player. The view, player and ad events are then fed in order. Next, the picture-in-picture
 * singleton is attached to a Robolectric activity, and its pause action is fired as a broadcast.
 * Last, the two view bindings are inflated, and one is bound to the wrong root to show the error
 * that follows. The view, output and player must be set before any event is fed.
 */
package com.alletec.doris.custom.ui;

import static com.alletec.doris.custom.ui.view.DorisViewEvent.Event.*;
import static com.alletec.doris.entity.DorisAdEvent.Event.*;
import static com.alletec.doris.entity.DorisPlayerEvent.Event.STATE_CHANGED;
import static com.alletec.doris.pip.PictureInPictureManager.*;
import static android.app.PendingIntent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.media3.common.Tracks;

import com.alletec.doris.DorisPlayerInput;
import com.alletec.doris.custom.ui.databinding.ComponentPlaybackControlsBinding;
import com.alletec.doris.custom.ui.databinding.ComponentTimeBarBinding;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.DorisViewInput;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.VideoType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The glue's caller; its view, player and output print what they are asked. */
@RunWith(RobolectricTestRunner.class)
public class PlayerGlueExample {

    @Test
    public void run() throws Exception {
        DorisGlue glue = new DorisGlue();
        Printer printer = new Printer();
        // The same Printer is both view and output, so their printed lines interleave in the order
        // the glue calls them.
        glue.setView(printer);
        glue.setOutput(printer);
        // The proxy's handler answers every DorisPlayerInput method. Those methods are void or
        // return objects, so returning null is a valid answer from each.
        glue.setPlayer((DorisPlayerInput) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DorisPlayerInput.class}, (p, m, args) -> {
                    // Answered before printing, so a query for the video type gets on-demand
                    // content and leaves no output line.
                    if (m.getName().equals("getCurrentVideoType")) return VideoType.VOD;
                    // Proxy passes null args for methods without parameters. So play() prints "
                    // player: play", and seekBy(10000) would print "  player: seekBy[10000]".
                    say("  player: " + m.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));

        say("View events: play, forward 10 s");
        // One Details object is shared by all view events. Only seekBy is set, at 10 000 ms (10
        // s), which forwardButtonTap reads and playButtonTap ignores.
        DorisViewEvent.Details v = new DorisViewEvent.Details();
        v.seekBy = 10_000;
        glue.onViewEvent(new DorisViewEvent(playButtonTap, v));
        glue.onViewEvent(new DorisViewEvent(forwardButtonTap, v));
        say("Player event: PLAYING");
        // Only state is set, the single field STATE_CHANGED uses.
        DorisPlayerEvent.Details p = new DorisPlayerEvent.Details();
        p.state = DorisPlayerEvent.State.PLAYING;
        glue.onPlayerEvent(new DorisPlayerEvent(STATE_CHANGED, p));
        say("Ad events: break started, ended");
        // Left empty because the break start and end events use none of its fields.
        DorisAdEvent.Details a = new DorisAdEvent.Details();
        glue.onAdEvent(new DorisAdEvent(AD_BREAK_STARTED, a));
        glue.onAdEvent(new DorisAdEvent(AD_BREAK_ENDED, a));

        // The process-wide singleton, so state set here persists for any later caller in the same
        // run.
        var manager = getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.attach(activity);
        // Entering happens only if setCanEnterInPictureInPicture(true) was already called on the
        // singleton. The printed value shows whether it did.
        manager.requestEnterPictureInPicture();
        say("Picture in picture asked, entered: " + activity.isInPictureInPictureMode());
        // Reports the mode as the activity would. Listeners are told, and later
        // updatePlaybackState calls rebuild the shown action.
        manager.setInPictureInPictureMode(true);
        say("  pause action tapped:");
        // Matches the intent buildParams used, minus the extra. Intent matching ignores extras, so
        // this bare intent still finds that pending intent.
        Intent pause = new Intent(ACTION_MEDIA_CONTROL).setPackage(activity.getPackageName());
        // FLAG_NO_CREATE looks up the existing pending intent under request code
        // CONTROL_TYPE_PAUSE instead of making one. Sending it delivers the original intent, with
        // its control type extra.
        getBroadcast(activity, CONTROL_TYPE_PAUSE, pause, FLAG_NO_CREATE | FLAG_IMMUTABLE).send();
        // The broadcast is queued on the main looper. Idling runs the manager's receiver, which
        // calls onPictureInPicturePauseRequest on each listener, before the example continues.
        shadowOf(Looper.getMainLooper()).idle();
        manager.setInPictureInPictureMode(false);
        // Unregisters the manager's receiver from the activity. It comes after the last broadcast
        // so that one is still received.
        manager.detach();
        // Reuses the shared Details, which hostDestroyed does not read.
        glue.onViewEvent(new DorisViewEvent(hostDestroyed, v));

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The controls layout is inflated without a parent, while the time bar gets a FrameLayout
        // parent.
        var controls = ComponentPlaybackControlsBinding.inflate(inflater);
        var timeBar = ComponentTimeBarBinding.inflate(inflater, new FrameLayout(activity));
        say("Bindings: play button " + controls.buttonPlay + ", time bar " + timeBar.timeBar);
        try {
            // The generated bind looks up the time bar's views inside the controls' root. A
            // required view that is not there makes it throw NullPointerException naming the
            // missing id.
            ComponentTimeBarBinding.bind(controls.getRoot());
        } catch (NullPointerException e) {
            say("Time bar binding on the controls: " + e.getMessage());
        }
    }

    private static void say(String line) {
        System.out.println(line);
    }

    /**
     * Extends DorisViewInput and implements DorisOutput, so setView and setOutput accept the same
     * object.
     */
    private static class Printer extends DorisViewInput implements DorisOutput {
        private void print(Object... args) {
            // Stack frame 0 is print itself, and frame 1 is the override that called it. So
            // updatePosition(1, 2, 3, 4) prints "  view: updatePosition[1, 2, 3, 4]", and a
            // no-argument call ends in "[]".
            say("  view: " + new Throwable().getStackTrace()[1].getMethodName() + Arrays.toString(args));
        }
        /**
         * The three output methods print only the event name, not its details.
         */
        public void onViewEvent(DorisViewEvent e) { say("  output: " + e.event); }
        public void onPlayerEvent(DorisPlayerEvent e) { say("  output: " + e.event); }
        public void onAdEvent(DorisAdEvent e) { say("  output: " + e.event); }
        public void showPreviewImage(android.graphics.Bitmap b, long at) { print(); }
        public void updatePlaybackStats(com.alletec.doris.analytics.playback.PlaybackStats s) { print(); }
        /**
         * The four positions are passed on so the printout shows the values the glue computed.
         */
        public void updatePosition(long a, long b, long c, long d) { print(a, b, c, d); }
        public void updateAspectRatio(float r) { print(); }
        public void updateTracks(Tracks t) { print(); }
        public void updateTrackSelectChanged(Tracks t) { print(); }
        public void showCues(androidx.media3.common.text.CueGroup c) { print(); }
        public void onTimelineReady(long a, long b) { print(); }
        public void openShutter() { print(); }
        public void showGenericError() { print(); }
        public void onAdResume() { print(); }
        public void onAdPause() { print(); }
        public void onAdBreakStarted() { print(); }
        public void onAdBreakEnded() { print(); }
        public void onAdMarkersChanged(long[] t, boolean[] p) { print(); }
        public void showLoading() { print(); }
        public void hideLoading() { print(); }
        public void showPrepared() { print(); }
        public void showPlaying() { print(); }
        public void showPaused() { print(); }
        public void showRestart() { print(); }
        /**
         * Passes the flag on so the printout shows which mode the view was told of.
         */
        public void updatePictureInPictureMode(boolean b) { print(b); }
    }
}
