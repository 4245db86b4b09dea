package org.devio.rn.splashscreen;

import android.app.Activity;

/**
 * Stand-in for the React Native splash-screen module: the JavaScript that would hide the splash
 * never runs here, so show shows nothing.
 */
public class SplashScreen {
    public static void show(Activity activity) {
    }
}
