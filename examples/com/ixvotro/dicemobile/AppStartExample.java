/*
 * Boots the app as Android would and steps MainActivity through create and start, resume, two view
 * intents, an orientation change, leaving, and pause, stop and destroy. After each step it prints
 * what it can observe: preferences, started services and activities, cast discovery and
 * picture-in-picture state. A receiver registered first prints any "onConfigurationChanged"
 * broadcast, with the orientation taken from its "newConfig" extra. ActivityController expects the
 * lifecycle steps in this order.
 */
package com.ixvotro.dicemobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import com.alletec.doris.pip.PictureInPictureManager;
import com.telrorix.connect.RNGoogleCastContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way Android would (Robolectric builds MainApplication from the manifest and
 * launches MainActivity), drives it once through its life and prints what each step did.
 * Run with: mvn -q test -Dtest=AppStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    @Test
    public void run() {
        // Robolectric builds this from the manifest, and the cast below works only when that class
        // is MainApplication.
        Application app = RuntimeEnvironment.getApplication();
        print("application: " + app.getClass().getName() + ", packages: "
                + ((MainApplication) app).getReactNativeHost().getPackages().size());
        // Registered before the activity starts, so broadcasts sent during any later step are
        // printed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Configuration config = intent.getParcelableExtra("newConfig");
                print("broadcast received: " + intent.getAction() + ", orientation " + config.orientation);
            }
        }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_EXPORTED);

        // Created and started but not yet resumed, so the cast discovery state printed after
        // resume reflects resuming alone.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        print("orientation requested: " + activity.getRequestedOrientation() + " (1 = portrait, 6 = sensor landscape)");
        print("widget configuration stored: "
                + app.getSharedPreferences("upcoming_widget", Context.MODE_PRIVATE).getAll());
        // The shadow application records started services, and getNextStartedService takes the
        // oldest one recorded.
        print("service started: " + shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.resume();
        print("resumed, cast discovery on: " + RNGoogleCastContext.getInstance().isDiscovering());

        // The link's scheme comes from a string resource, with "://launch" appended.
        String link = app.getString(R.string.dynamic_link_unity) + "://launch";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // getNextStartedActivity removes the start it returns, so each print shows only what that
        // one intent caused, or null.
        print("deep link " + link + " started: " + shadowOf(activity).getNextStartedActivity());
        // A link with a different scheme, to compare with the deep link above.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/other")));
        print("other link started: " + shadowOf(activity).getNextStartedActivity());

        // A copy of the current configuration, so orientation is the only value that changes.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // Runs work posted to the main looper, such as delivering a broadcast sent during the
        // change, before moving on.
        shadowOf(Looper.getMainLooper()).idle();

        // Set before userLeaving because requestEnterPictureInPicture returns early while entering
        // is not allowed.
        PictureInPictureManager.getInstance().setCanEnterInPictureInPicture(true);
        controller.userLeaving();
        print("Home pressed, in picture-in-picture: " + activity.isInPictureInPictureMode());

        controller.pause();
        print("paused, cast discovery on: " + RNGoogleCastContext.getInstance().isDiscovering());
        // Stop must come before destroy, in lifecycle order.
        controller.stop().destroy();
        print("destroyed: " + activity.isDestroyed());
    }

    private static void print(String line) {
        System.out.println("[app] " + line);
    }
}
