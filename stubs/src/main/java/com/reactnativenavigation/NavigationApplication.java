package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

/**
 * Stand-in for React Native Navigation's NavigationApplication: an Application that gives its
 * React Native host.
 */
public abstract class NavigationApplication extends Application {
    public abstract ReactNativeHost getReactNativeHost();
}
