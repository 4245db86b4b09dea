package com.reactnativenavigation.react;

import com.facebook.react.ReactNativeHost;
import com.reactnativenavigation.NavigationApplication;

/**
 * Stand-in for React Native Navigation's host: the two architecture flags the app overrides.
 */
public abstract class NavigationReactNativeHost extends ReactNativeHost {
    public NavigationReactNativeHost(NavigationApplication application) {
        super(application);
    }

    protected boolean isNewArchEnabled() {
        return false;
    }

    protected Boolean isHermesEnabled() {
        return null;
    }
}
