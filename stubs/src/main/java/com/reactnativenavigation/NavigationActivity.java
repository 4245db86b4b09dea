package com.reactnativenavigation;

import android.app.Activity;

/**
 * Stand-in for React Native Navigation's NavigationActivity: a plain Activity, since the
 * navigation screens it would host are JavaScript that cannot run here.
 */
public class NavigationActivity extends Activity {
}
