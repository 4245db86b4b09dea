/*
 * Wraps the Google Cast shared context in one object per process, created by the first
 * two-argument getInstance call; the no-argument getInstance only returns it and gives null before
 * that call. Starting and stopping discovery add and remove one listener, and a flag makes
 * repeated calls do nothing. The listener only logs each new cast state.
 */
package com.telrorix.connect;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;

/**
 * Holds the app's one Google Cast context and runs cast-device discovery and cast-state tracking
 * while it is started.
 */
public class RNGoogleCastContext {
    private static final String TAG = "RNGoogleCastContext";

    private static RNGoogleCastContext instance;

    private final CastContext castContext;
    private final String activityClassName;
    /**
     * Kept as one object because removeCastStateListener must get the same instance that
     * addCastStateListener got; a fresh method reference each time would not match.
     */
    private final CastStateListener castStateListener = this::onCastStateChanged;
    private boolean discovering;

    private RNGoogleCastContext(Context context, String activityClassName) {
        this.castContext = CastContext.getSharedInstance(context.getApplicationContext());
        this.activityClassName = activityClassName;
    }

    /**
     * Later calls return the first object and ignore their context and activity class name.
     */
    public static synchronized RNGoogleCastContext getInstance(Context context, String activityClassName) {
        if (instance == null) {
            instance = new RNGoogleCastContext(context, activityClassName);
        }
        return instance;
    }

    public static synchronized RNGoogleCastContext getInstance() {
        return instance;
    }

    public void startCastStateDiscovery() {
        if (!discovering) {
            discovering = true;
            castContext.addCastStateListener(castStateListener);
        }
    }

    public void stopCastStateDiscovery() {
        if (discovering) {
            discovering = false;
            castContext.removeCastStateListener(castStateListener);
        }
    }

    public boolean isDiscovering() {
        return discovering;
    }

    private void onCastStateChanged(int newState) {
        Log.d(TAG, "Cast state " + newState + " for " + activityClassName);
    }
}
