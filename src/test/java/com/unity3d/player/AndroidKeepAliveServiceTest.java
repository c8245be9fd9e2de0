/*
 * Checks AndroidKeepAliveService's static start and stop helpers and the foreground notification
 * the service posts. start only issues the start intent, so the test builds the service from that
 * intent itself and runs its start command. isRunning follows the service from that command until
 * destroy.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeepAliveServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private ServiceController<AndroidKeepAliveService> run(Intent intent) {
        // Runs create and then onStartCommand with flags 0 and start id 1. A null intent models a
        // restart that carries no texts.
        return Robolectric.buildService(AndroidKeepAliveService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startRunsInTheForegroundUntilStopped() {
        assertTrue(AndroidKeepAliveService.start(application, "Syncing", null));
        Intent started = shadowOf(application).peekNextStartedService();
        assertEquals(AndroidKeepAliveService.class.getName(), started.getComponent().getClassName());
        ServiceController<AndroidKeepAliveService> service = run(started);
        assertTrue(AndroidKeepAliveService.isRunning());

        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        // The service is expected to use a fixed notification id and the data-sync foreground
        // type.
        assertEquals(10086, shadow.getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());
        assertEquals("Syncing", notification.extras.getString(Notification.EXTRA_TITLE));
        // No body text was passed to start, so the notification shows the default body text.
        assertEquals("后台服务运行中", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertTrue(AndroidKeepAliveService.stop(application));
        // stop issues a stop request for the same component that start launched. The destroy is
        // driven here by hand, and only after it does isRunning turn false.
        assertEquals(started.getComponent(), shadowOf(application).getNextStoppedService().getComponent());
        service.destroy();
        assertFalse(AndroidKeepAliveService.isRunning());
    }

    @Test
    public void aRestartWithoutIntentUsesTheDefaultTextsAndNoContextFails() {
        ServiceController<AndroidKeepAliveService> service = run(null);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Without an intent the title falls back to its default.
        assertEquals("喵窝运行中", notification.extras.getString(Notification.EXTRA_TITLE));
        service.destroy();
        // A null context is refused by both helpers, which return false.
        assertFalse(AndroidKeepAliveService.start(null, "a", "b"));
        assertFalse(AndroidKeepAliveService.stop(null));
    }
}
