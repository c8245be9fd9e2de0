/*
 * Exercises CountdownPlugin through the notifications and alarm it leaves behind. show posts an
 * ongoing count-down notification and schedules an alarm for the end time. The expiry receiver
 * replaces that notification with a finished notice, and cancel removes both the notification and
 * the alarm. Each test first starts the player activity and keeps its application's notification
 * and alarm shadows for reading the results.
 */
package com.belrinia.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.BelriNiaUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CountdownPluginTest {
    /**
     * Expected live notification id for the countdown id walk: the absolute value of its hash
     * modulo 5000, plus 60000, which keeps ids in 60000..64999. The finished notice uses the same
     * value plus 10000, so the two never share a number under the same tag.
     */
    private static final int LIVE = Math.abs("walk".hashCode() % 5000) + 60000;
    private Application application;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        application = Robolectric.buildActivity(BelriNiaUnityPlayerActivity.class).setup().get().getApplication();
        notifications = shadowOf(application.getSystemService(NotificationManager.class));
        alarms = shadowOf(application.getSystemService(AlarmManager.class));
    }

    @Test
    public void showPostsALiveCountdownAndTheAlarmReplacesItWithTheFinishedNotice() throws Exception {
        // Ends one minute from now; the same value must come back as the notification's when and
        // as the alarm's trigger time.
        long end = System.currentTimeMillis() + 60000;
        CountdownPlugin.show("walk", "Evening walk", System.currentTimeMillis(), end);
        Notification live = notifications.getNotification(CountdownPlugin.TAG, LIVE);
        assertEquals(CountdownPlugin.LIVE_CHANNEL, live.getChannelId());
        assertEquals("Evening walk", live.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(end, live.when);
        // The count-down chronometer extra makes the shown clock run down toward when, and the
        // ongoing flag keeps the user from swiping it away.
        assertTrue(live.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertTrue((live.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(end, alarm.getTriggerAtMs());
        // Sending the alarm's PendingIntent delivers the expiry broadcast; idling the main looper
        // lets the receiver run before anything is checked.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Expiry removes the live notification and posts the finished one with the same title on
        // the id offset by 10000.
        assertNull(notifications.getNotification(CountdownPlugin.TAG, LIVE));
        Notification finished = notifications.getNotification(CountdownPlugin.TAG, LIVE + 10000);
        assertEquals(CountdownPlugin.FINISHED_CHANNEL, finished.getChannelId());
        assertEquals("Evening walk", finished.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anExpiryWithoutTitleUsesTheDefaultAndOneWithoutIdDoesNothing() {
        CountdownExpiryReceiver receiver = new CountdownExpiryReceiver();
        // An intent with no EXTRA_ID is ignored and nothing is posted.
        receiver.onReceive(application, new Intent());
        assertEquals(0, notifications.size());
        receiver.onReceive(application, new Intent().putExtra(CountdownPlugin.EXTRA_ID, "walk"));
        // With an id but no title, the finished notice falls back to the default title and still
        // uses the number derived from the id.
        assertEquals("陪伴", notifications.getNotification(CountdownPlugin.TAG, LIVE + 10000).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelRemovesTheNotificationAndTheAlarm() {
        // A start time of 0 is accepted; only the end time drives the alarm.
        CountdownPlugin.show("walk", "Evening walk", 0, System.currentTimeMillis() + 60000);
        CountdownPlugin.cancel("walk");
        assertNull(notifications.getNotification(CountdownPlugin.TAG, LIVE));
        // cancel also drops the scheduled alarm, so no expiry notice can follow.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
