/*
 * Covers the push side of the game in two parts. JPushPrivacyGate prepares the push SDK only once
 * consent is stored in the base preferences. ScheduleReminderJPushReceiver forwards the
 * registration id and schedule-reminder notifications to the game object JPushOfficialBootstrap.
 * Results are read from UnityPlayer.sentMessages, cleared before each test, as
 * Object|Method|payload strings.
 */
package com.obtetec.fuhaoshe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.jpush.android.api.NotificationMessage;

import com.unity3d.player.JPushPrivacyGate;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ScheduleReminderJPushReceiver receiver = new ScheduleReminderJPushReceiver();
    private final List<String> sent = UnityPlayer.sentMessages;

    @Before
    public void clear() {
        sent.clear();
    }

    @Test
    public void thePushSdkIsPreparedOnlyAfterConsent() {
        assertFalse(JPushPrivacyGate.hasConsent(null));
        // With no isFirstStart entry stored, prepare refuses.
        assertFalse(JPushPrivacyGate.prepare(application));
        application.getSharedPreferences("base", 0).edit().putBoolean("isFirstStart", true).commit();
        // A true isFirstStart also refuses; only an explicit false counts as consent.
        assertFalse(JPushPrivacyGate.prepare(application));
        application.getSharedPreferences("base", 0).edit().putBoolean("isFirstStart", false).commit();
        assertTrue(JPushPrivacyGate.prepare(application));
        // A repeated prepare still returns true, so callers may invoke it more than once.
        assertTrue(JPushPrivacyGate.prepare(application));
    }

    @Test
    public void theRegistrationIdReachesTheGameUnlessBlank() {
        // Blank and null ids are dropped; only reg-1 reaches the game.
        receiver.onRegister(application, " ");
        receiver.onRegister(application, null);
        receiver.onRegister(application, "reg-1");
        assertEquals(List.of("JPushOfficialBootstrap|OnJPushRegistrationId|reg-1"), sent);
    }

    /**
     * Builds a notification with fixed id, title and content; extras is the raw string the
     * receiver must parse as JSON.
     */
    private static NotificationMessage notice(String extras) {
        NotificationMessage message = new NotificationMessage();
        message.msgId = "m-9";
        message.notificationId = 42;
        message.notificationTitle = "Reminder";
        message.notificationContent = "Tea at five";
        message.notificationExtras = extras;
        return message;
    }

    @Test
    public void scheduleRemindersArriveAndOpenAsJsonForTheGame() throws Exception {
        // The type is matched regardless of case: Schedule_Remind arrives and is reported as
        // schedule_remind.
        receiver.onNotifyMessageArrived(application, notice("{\"type\":\"Schedule_Remind\",\"scheduleId\":5}"));
        receiver.onNotifyMessageOpened(application, notice("{\"type\":\"schedule_remind\"}"));
        assertEquals(2, sent.size());
        String prefix = "JPushOfficialBootstrap|OnScheduleReminderNotification|";
        // The payload after the prefix is a JSON object with these fields: source (arrived or
        // opened), title, content, extras parsed back into an object, msg_id and notification_id.
        JSONObject arrived = new JSONObject(sent.get(0).substring(prefix.length()));
        assertEquals("schedule_remind", arrived.getString("type"));
        assertEquals("arrived", arrived.getString("source"));
        assertEquals("Reminder", arrived.getString("title"));
        assertEquals("Tea at five", arrived.getString("content"));
        assertEquals(5, arrived.getJSONObject("extras").getInt("scheduleId"));
        assertEquals("m-9", arrived.getString("msg_id"));
        assertEquals(42, arrived.getInt("notification_id"));
        assertEquals("opened", new JSONObject(sent.get(1).substring(prefix.length())).getString("source"));
    }

    @Test
    public void otherNotificationsSendNothing() {
        // Each of these is ignored, and nothing is sent: another type, malformed extras, null
        // extras and a null message.
        receiver.onNotifyMessageArrived(application, notice("{\"type\":\"chat\"}"));
        receiver.onNotifyMessageArrived(application, notice("{not json"));
        receiver.onNotifyMessageArrived(application, notice(null));
        receiver.onNotifyMessageOpened(application, null);
        assertTrue(sent.isEmpty());
    }
}
