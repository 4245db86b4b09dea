/*
 * Checks that startService starts DownloadService and that a trip to background starts nothing. On
 * the return to foreground the service is started again, and the intent that start carries makes
 * it post a foreground notification.
 */
package com.telrorix.shield.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * startService, and the foreground refresh when the app returns from background.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends DownloadsTestBase {

    @Test
    public void serviceStartsAndRepostsItsNotificationWhenAppReturns() throws Exception {
        provider.startService();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        // Null because the first check already took startService's intent off Robolectric's queue,
        // and pause and stop added none.
        assertNull(shadowOf(app).getNextStartedService());
        activity.start();
        // Runs whatever is queued on the main looper first, so a service start posted there during
        // start() is also seen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), refresh.getComponent().getClassName());

        // The service is built from the refresh intent itself, so the notification check covers
        // what that intent does.
        DownloadService service = Robolectric.buildService(DownloadService.class, refresh).create()
                .startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
