/*
 * Puts the attached activity into picture in picture and keeps its one remote action in line with
 * the play state. All callers share the one lazily created instance. attach registers a broadcast
 * receiver on the activity, and detach removes it. The remote action's pending intent sends
 * ACTION_MEDIA_CONTROL, and the receiver turns its control type into play or pause calls on every
 * listener. requestEnterPictureInPicture works only after attach and
 * setCanEnterInPictureInPicture(true). setInPictureInPictureMode must be reported by the activity
 * for updatePlaybackState to refresh the action.
 */
package com.alletec.doris.pip;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.alletec.doris.entity.VideoType;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts the attached activity into picture in picture when the player allows it, with one remote
 * action (pause while playing, play while paused), and tells its listeners of that action's taps
 * and of mode changes.
 */
public class PictureInPictureManager {

    /** Action of the broadcast the remote action sends; {@link #EXTRA_CONTROL_TYPE} says which. */
    public static final String ACTION_MEDIA_CONTROL = "com.alletec.doris.pip.MEDIA_CONTROL";
    /**
     * Int extra key. An intent without it reads as 0, which matches no control type and is
     * ignored.
     */
    public static final String EXTRA_CONTROL_TYPE = "control_type";
    /** Control types; each is also the request code of its pending intent. */
    public static final int CONTROL_TYPE_PLAY = 1;
    /**
     * The two types differ, so the play and pause pending intents get distinct request codes and
     * never overwrite each other.
     */
    public static final int CONTROL_TYPE_PAUSE = 2;

    /** Told of picture in picture play and pause taps and of mode changes. */
    public interface EventListener {
        void onPictureInPicturePlayRequest();

        void onPictureInPicturePauseRequest();

        void onPictureInPictureModeChanged(boolean inPictureInPictureMode);
    }

    /**
     * Created on first getInstance and never cleared.
     */
    @Nullable private static PictureInPictureManager instance;

    /**
     * Copy-on-write, so a listener may add or remove listeners during dispatch. The loop in
     * progress keeps iterating the old snapshot.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    @Nullable private Activity activity;

    /**
     * False until set, so a new instance refuses to enter.
     */
    private boolean canEnterInPictureInPicture;

    /**
     * False until updatePlaybackState, so the first action built is Play.
     */
    private boolean playing;

    private boolean inPictureInPictureMode;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every listener receives the same call. Each control type other than 1 and 2 reaches
            // no listener.
            int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
            for (EventListener listener : listeners) {
                if (controlType == CONTROL_TYPE_PLAY) {
                    listener.onPictureInPicturePlayRequest();
                } else if (controlType == CONTROL_TYPE_PAUSE) {
                    listener.onPictureInPicturePauseRequest();
                }
            }
        }
    };

    /**
     * Synchronized so two first calls at once still create a single instance.
     */
    @NonNull
    public static synchronized PictureInPictureManager getInstance() {
        if (instance == null) {
            instance = new PictureInPictureManager();
        }
        return instance;
    }

    /**
     * Makes the activity the one to put into picture in picture and starts receiving its remote
     * action. Pair with {@link #detach()}.
     */
    public void attach(@NonNull Activity activity) {
        // Replaces any earlier activity reference without unregistering the receiver from it.
        this.activity = activity;
        IntentFilter filter = new IntentFilter(ACTION_MEDIA_CONTROL);
        // From Android 13 a receiver must declare whether it is exported. Not exported keeps other
        // apps' broadcasts from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Does nothing when no activity is attached, so calling it twice is harmless.
     */
    public void detach() {
        if (activity != null) {
            activity.unregisterReceiver(receiver);
            activity = null;
        }
    }

    public void addEventListener(@NonNull EventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(@NonNull EventListener listener) {
        listeners.remove(listener);
    }

    public void setCanEnterInPictureInPicture(boolean canEnterInPictureInPicture) {
        this.canEnterInPictureInPicture = canEnterInPictureInPicture;
    }

    /**
     * Keeps the play state the remote action follows, and while in picture in picture swaps the
     * shown action. The action is the same for every video type.
     */
    public void updatePlaybackState(boolean playing, VideoType videoType) {
        // Stored even outside picture in picture, so the next buildParams, on entering, shows the
        // matching action.
        this.playing = playing;
        // setPictureInPictureParams exists only from API 26, and refreshing matters only while the
        // mode is shown.
        if (activity != null && inPictureInPictureMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.setPictureInPictureParams(buildParams(activity));
        }
    }

    /** Puts the attached activity into picture in picture if entering is allowed. */
    public void requestEnterPictureInPicture() {
        // Without an attached activity, or while entering is not allowed, this is a no-op.
        if (activity == null || !canEnterInPictureInPicture) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.enterPictureInPictureMode(buildParams(activity));
        } else {
            // Before API 26 the no-argument form is used, which carries no remote action.
            activity.enterPictureInPictureMode();
        }
    }

    /** Called by the activity when it enters or leaves picture in picture. */
    public void setInPictureInPictureMode(boolean inPictureInPictureMode) {
        // Listeners are told on every call, even when the value did not change.
        this.inPictureInPictureMode = inPictureInPictureMode;
        for (EventListener listener : listeners) {
            listener.onPictureInPictureModeChanged(inPictureInPictureMode);
        }
    }

    public boolean isInPictureInPictureMode() {
        return inPictureInPictureMode;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private PictureInPictureParams buildParams(Context context) {
        // playing true gives CONTROL_TYPE_PAUSE (2), title "Pause" and the pause icon; playing
        // false gives type 1 and "Play".
        int controlType = playing ? CONTROL_TYPE_PAUSE : CONTROL_TYPE_PLAY;
        String title = playing ? "Pause" : "Play";
        // setPackage limits delivery to the app's own receivers, and the extra tells the receiver
        // which control was tapped.
        Intent intent = new Intent(ACTION_MEDIA_CONTROL)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_CONTROL_TYPE, controlType);
        // The control type is also the request code. FLAG_UPDATE_CURRENT refreshes extras of an
        // existing pending intent for it, and the immutable flag is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, controlType, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Icon icon = Icon.createWithResource(context,
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // The title serves as both the action's title and its content description.
        RemoteAction action = new RemoteAction(icon, title, title, pendingIntent);
        // Exactly one action, so the window shows a single play or pause button.
        return new PictureInPictureParams.Builder()
                .setActions(Collections.singletonList(action))
                .build();
    }
}
