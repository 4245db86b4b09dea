/*
 * Hosts the React Native Navigation screen and wires native services into its lifecycle. onCreate
 * shows two splash screens, fetches the shared cast context, stores the home-screen widget
 * settings, handles the launch intent, starts the download service and attaches the
 * picture-in-picture manager. Cast-state discovery runs only between onResume and onPause, and the
 * picture-in-picture manager stays attached from onCreate until onDestroy. Each ACTION_VIEW
 * intent, at launch or through onNewIntent, is checked for one exact deep link that opens a player
 * activity loaded by class name.
 */
package com.ixvotro.dicemobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.media3.common.util.Log;

import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.model.WidgetConfiguration;
import com.alletec.doris.pip.PictureInPictureManager;
import com.reactnativenavigation.NavigationActivity;

public class MainActivity extends NavigationActivity {

    private RNGoogleCastContext rnGoogleCastContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The androidx splash screen has to be installed before super.onCreate; its exit listener
        // removes the splash view at once, with no exit animation.
        SplashScreen.installSplashScreen(this).setOnExitAnimationListener(new SplashScreen.OnExitAnimationListener() {
            @Override
            public void onSplashScreenExit(SplashScreenViewProvider splashScreenViewProvider) {
                splashScreenViewProvider.remove();
            }
        });
        // A second splash, from the React Native splash-screen library, is shown on this activity
        // before the React view is created.
        org.devio.rn.splashscreen.SplashScreen.show(MainActivity.this);
        super.onCreate(savedInstanceState);
        // The no-argument lookup returns the context that MainApplication.onCreate created. The
        // null checks in onResume and onPause handle a null result.
        rnGoogleCastContext = RNGoogleCastContext.getInstance();
        initWidgetConfiguration();
        // The launch intent gets the same deep-link handling as intents delivered later to
        // onNewIntent.
        handleIntent(getIntent());
        DownloadProviderImpl.getInstance(this).startService();
        PictureInPictureManager.getInstance().attach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rnGoogleCastContext != null) {
            rnGoogleCastContext.startCastStateDiscovery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rnGoogleCastContext != null) {
            rnGoogleCastContext.stopCastStateDiscovery();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the attach made in onCreate.
        PictureInPictureManager.getInstance().detach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change is re-sent as a broadcast with action
        // "onConfigurationChanged", with the Configuration in the "newConfig" extra.
        final Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        // setIntent runs after handling, so later getIntent calls return this newest intent.
        setIntent(intent);
    }

    /**
     * Handle incoming intents, e.g. deep links
     *
     * @param intent the intent to handle
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        // A null action fails this check, so such intents are ignored.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            // Handle deep links for unity player.
            String unityDeepLink = getString(R.string.dynamic_link_unity) + "://launch";
            if (data != null && data.toString().equalsIgnoreCase(unityDeepLink)) {
                try {
                    // The player activity is looked up by name, so if the class is missing the
                    // deep link only logs an error.
                    Class unityPlayerActivity = Class.forName("com.unity3d.player.UnityPlayerActivity");
                    Intent unityIntent = new Intent(this, unityPlayerActivity);
                    // An existing instance of the player activity is brought to the front instead
                    // of a new one being stacked.
                    unityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    unityIntent.putExtra("deepLink", "attstats://mylink");
                    startActivity(unityIntent);
                } catch (ClassNotFoundException e) {
                    Log.e("MainActivity", "Unity activity not found.", e);
                }
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // Both overloads forward the same flag, so the manager's state is updated whichever one
        // the platform calls.
        PictureInPictureManager.getInstance().setInPictureInPictureMode(isInPictureInPictureMode);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PictureInPictureManager.getInstance().setInPictureInPictureMode(isInPictureInPictureMode);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // When the user leaves the app, for example with the home button, the manager is asked to
        // switch to picture-in-picture.
        PictureInPictureManager.getInstance().requestEnterPictureInPicture();
    }

    /**
     * Initialise the widget configuration
     */
    private void initWidgetConfiguration() {
        // The widget configuration holds this activity's class name, the deep-link prefix, the
        // accent and background colors, and the large logo resource.
        String activityClassName = this.getClass().getName();
        String contentScheme = getResources().getString(R.string.deep_link_prefix);
        int accentColor = getResources().getColor(R.color.color_main_accent);
        int backGroundColor = getResources().getColor(R.color.color_background);
        int defaultDrawableResId = R.drawable.large_logo;

        WidgetConfiguration config =
                new WidgetConfiguration(activityClassName, contentScheme, accentColor, backGroundColor, defaultDrawableResId);
        // The configuration is stored through the holder's widget data source, using the
        // application context.
        WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(getApplicationContext()).storeConfiguration(config);
    }

    private void initNewRelic() {
        try {
            String appToken = "";
            Class<?> relicClass = Class.forName("com.newrelic.agent.android.NewRelic");
            Object relic = relicClass.getMethod("withApplicationToken", String.class).invoke(null, appToken);
            relic.getClass().getMethod("start", Context.class).invoke(relic, getApplicationContext());
        } catch (Exception e) {
            Log.e("MainActivity", "NewRelic Exception", e);
        }
    }
}
