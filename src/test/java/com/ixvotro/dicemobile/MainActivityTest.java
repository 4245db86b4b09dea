/*
 * Robolectric tests of MainActivity's effects at launch and across its lifecycle. They cover
 * widget configuration written to preferences, the download service started, Google Cast discovery
 * following resume and pause, configuration changes rebroadcast, the Unity deep link opening
 * UnityPlayerActivity, and picture in picture tied to the shared manager. Several of these are
 * process-wide singletons, so tests reset, or allow for, state an earlier test left behind.
 */
package com.ixvotro.dicemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import com.alletec.doris.entity.VideoType;
import com.alletec.doris.pip.PictureInPictureManager;
import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.shield.downloads.DownloadService;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, where preferences, broadcasts and started services are
     * observed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Widget configuration stored and the download service started. */
    @Test
    public void launchStoresWidgetConfigurationAndStartsDownloadService() throws Exception {
        // The holder is process-wide; drop the one an earlier test's application left behind.
        Field holder = WidgetDataSourceHolder.class.getDeclaredField("instance");
        // The field is private, so it must be made accessible. Clearing it makes the next
        // getInstance build a new holder, and so a new data source, for this test's application.
        holder.setAccessible(true);
        holder.set(null, null);
        // setup runs create, start and resume, so the preferences are checked only after the
        // activity is resumed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The same file name as UpcomingWidgetDataSource.PREFERENCES.
        SharedPreferences prefs = app.getSharedPreferences("upcoming_widget", Context.MODE_PRIVATE);
        assertEquals(MainActivity.class.getName(), prefs.getString("packageName", null));
        assertEquals(activity.getString(R.string.deep_link_prefix), prefs.getString("contentScheme", null));
        assertEquals(activity.getColor(R.color.color_main_accent), prefs.getInt("accentColor", 0));
        // backgroundColor is written too but not checked here.
        assertEquals(R.drawable.large_logo, prefs.getInt("defaultDrawableResId", 0));
        // The first service the application was asked to start.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
    }

    /** Cast discovery runs only between onResume and onPause. */
    @Test
    public void castDiscoveryFollowsResumeAndPause() {
        // Created and started but not yet resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        RNGoogleCastContext cast = RNGoogleCastContext.getInstance();
        cast.stopCastStateDiscovery(); // an activity of an earlier test may have left it on
        assertFalse(cast.isDiscovering());
        controller.resume();
        // resume starts discovery, and pause stops it again.
        assertTrue(cast.isDiscovering());
        controller.pause();
        assertFalse(cast.isDiscovering());
    }

    /** A configuration change is rebroadcast with the new configuration. */
    @Test
    public void configurationChangeIsRebroadcast() {
        List<Configuration> received = new ArrayList<>();
        // Registered on the application before the activity exists, so no broadcast is missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getParcelableExtra("newConfig"));
            }
        }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_EXPORTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // A copy of the current configuration with only the orientation changed.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // controller.get() still returns the same object afterwards, so the activity takes the
        // change without being recreated.
        controller.configurationChange(config);
        // The rebroadcast is delivered on the main looper, so the looper is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, controller.get());
        // Exactly one broadcast for one change.
        assertEquals(1, received.size());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, received.get(0).orientation);
    }

    /** The Unity deep link opens the Unity activity on cold start and on a new intent. */
    @Test
    public void unityDeepLinkOpensUnityActivity() {
        String link = app.getString(R.string.dynamic_link_unity) + "://launch";
        // An upper-cased link still opens the Unity activity on a cold start, so the match ignores
        // case.
        Intent coldStart = new Intent(Intent.ACTION_VIEW, Uri.parse(link.toUpperCase()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, coldStart).setup();
        Intent unity = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), unity.getComponent().getClassName());
        // The flags must be exactly REORDER_TO_FRONT, nothing added.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, unity.getFlags());
        // The activity passes a fixed deepLink extra, not the incoming URI.
        assertEquals("attstats://mylink", unity.getStringExtra("deepLink"));

        // A longer path and a SEND action both fail to open Unity; the assertNull below shows that
        // neither started an activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "/other")));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse(link)));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Only a VIEW intent carrying exactly the link opens it when it arrives as a new intent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Mode changes reach the manager, Home asks to enter PiP, destroy detaches. */
    @Test
    public void pictureInPictureFollowsTheActivity() {
        // Shared across activities, so the second activity can use state set while the first
        // existed.
        PictureInPictureManager manager = PictureInPictureManager.getInstance();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Both overloads of the mode callback reach the manager.
        first.get().onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(manager.isInPictureInPictureMode());
        first.get().onPictureInPictureModeChanged(false);
        assertFalse(manager.isInPictureInPictureMode());

        // Enabled and playing live, so only an attached activity is missing for entering.
        manager.setCanEnterInPictureInPicture(true);
        manager.updatePlaybackState(true, VideoType.LIVE);
        // Destroying the first activity detaches it, so the request that follows has nowhere to
        // go.
        first.pause().stop().destroy();
        manager.requestEnterPictureInPicture();
        assertFalse(first.get().isInPictureInPictureMode());

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // userLeaving, the Home-button callback, makes the second activity ask the manager, which
        // enters because the earlier settings still hold.
        second.userLeaving();
        assertTrue(second.get().isInPictureInPictureMode());
    }
}
