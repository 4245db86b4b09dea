package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Stand-in for React Native's ReactNativeHost: only the members the app calls or overrides. The
 * JavaScript bundle it would load never runs here.
 */
public abstract class ReactNativeHost {
    private final Application application;

    /**
     * Keeps only the application; React Native's host also builds its ReactInstanceManager.
     */
    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected final Application getApplication() {
        return application;
    }

    public abstract boolean getUseDeveloperSupport();

    public abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }
}
