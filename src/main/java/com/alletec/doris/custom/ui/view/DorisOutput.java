/*
 * Listener for the three event kinds of the player UI, one method per kind. The example prints
 * only each event's name.
 */
package com.alletec.doris.custom.ui.view;

import androidx.annotation.NonNull;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;

/**
 * Receives the view, player and ad events of the player UI.
 */
public interface DorisOutput {

    /**
     * The event and its details are never null, by annotation.
     */
    void onViewEvent(@NonNull DorisViewEvent event);

    void onPlayerEvent(@NonNull DorisPlayerEvent event);

    void onAdEvent(@NonNull DorisAdEvent event);
}
