package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Cast framework's CastContext, which needs Google Play services and a
 * cast device: no device is ever found here, so the state stays NO_DEVICES_AVAILABLE.
 */
public class CastContext {
    private static CastContext sharedInstance;

    private final List<CastStateListener> listeners = new ArrayList<>();

    /**
     * Any thread works here; the Cast framework requires the main thread and an OptionsProvider.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public int getCastState() {
        return CastState.NO_DEVICES_AVAILABLE;
    }

    public void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }
}
