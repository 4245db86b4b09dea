/*
 * Counts started activities through application lifecycle callbacks, never letting the count drop
 * below zero. When the count reaches zero and the activity is not changing configuration, the app
 * is marked as in background. The next start from zero clears the mark and calls the listener with
 * that activity.
 */
package com.telrorix.shield.downloads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells its listener when the app comes back from background: an activity starts after every
 * started activity had stopped. The first start of the app is not a return.
 */
class AppForegroundHelper implements Application.ActivityLifecycleCallbacks {

    interface ForegroundStateChangedListener {
        void onAppBackFromBackground(Context context);
    }

    private final ForegroundStateChangedListener listener;
    private int startedActivities = 0;
    private boolean inBackground = false;

    AppForegroundHelper(ForegroundStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the count from before this start, so only the first activity of
        // a return counts: count 0 with inBackground true calls the listener, and the count
        // becomes 1.
        if (startedActivities++ == 0 && inBackground) {
            inBackground = false;
            listener.onAppBackFromBackground(activity);
        }
    }

    /**
     * A rotation still takes the count to zero, but inBackground stays false, so the restart that
     * follows reports nothing.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // A stop for a configuration change (rotation) is not a trip to the background.
        if (startedActivities > 0 && --startedActivities == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
