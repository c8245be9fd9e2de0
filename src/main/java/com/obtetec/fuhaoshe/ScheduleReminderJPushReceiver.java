/*
 * Forwards events from the Unity JPush plugin's receiver to the Unity object
 * "JPushOfficialBootstrap" through UnitySendMessage. A non-blank registration ID goes to
 * "OnJPushRegistrationId". For notifications that arrive or are opened, the extras JSON is checked
 * for a "type" of "schedule_remind". Only matching notifications are wrapped in a JSON payload and
 * sent to "OnScheduleReminderNotification". Parse and send errors are logged and swallowed, so no
 * callback throws from the reminder path.
 */
package com.obtetec.fuhaoshe;

import android.content.Context;
import android.util.Log;

import cn.jiguang.unity.push.JPushEventReceiver;
import cn.jpush.android.api.NotificationMessage;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class ScheduleReminderJPushReceiver extends JPushEventReceiver {

    private static final String TAG = "ScheduleReminderJPush";
    private static final String UNITY_OBJECT_NAME = "JPushOfficialBootstrap";
    private static final String UNITY_METHOD_NAME = "OnScheduleReminderNotification";
    private static final String SCHEDULE_TYPE = "schedule_remind";

    @Override
    public void onRegister(Context context, String registrationId) {
        // Null or whitespace-only IDs are dropped, so Unity is never sent an empty registration
        // ID.
        if (registrationId == null || registrationId.trim().isEmpty()) {
            return;
        }

        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnJPushRegistrationId", registrationId);
        Log.d(TAG, "Forwarded SDK registration callback to Unity.");
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        // The base implementation runs first; the reminder dispatch only adds a Unity message on
        // top of it.
        super.onNotifyMessageArrived(context, message);
        dispatchScheduleReminder(message, "arrived");
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        super.onNotifyMessageOpened(context, message);
        dispatchScheduleReminder(message, "opened");
    }

    /**
     * source is "arrived" or "opened", as passed by the two callbacks, and is copied into the
     * payload so Unity can tell them apart.
     */
    private static void dispatchScheduleReminder(NotificationMessage message, String source) {
        if (message == null) {
            return;
        }

        String extras = message.notificationExtras;
        // The extras string is parsed twice: once here for the type check, then again below to
        // embed it.
        if (!isScheduleReminder(extras)) {
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("type", SCHEDULE_TYPE);
            payload.put("source", source);
            payload.put("title", message.notificationTitle);
            payload.put("content", message.notificationContent);
            // Embedding a parsed JSONObject nests the extras as an object rather than an escaped
            // string.
            payload.put("extras", new JSONObject(extras));
            payload.put("msg_id", message.msgId);
            payload.put("notification_id", message.notificationId);

            // UnitySendMessage takes a single string argument, so the payload is serialised here.
            UnityPlayer.UnitySendMessage(
                UNITY_OBJECT_NAME,
                UNITY_METHOD_NAME,
                payload.toString());
            Log.d(TAG, "Dispatched schedule reminder to Unity. source=" + source);
        } catch (Exception exception) {
            Log.w(TAG, "Dispatch schedule reminder failed.", exception);
        }
    }

    private static boolean isScheduleReminder(String extras) {
        if (extras == null || extras.trim().isEmpty()) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(extras);
            // optString gives "" when "type" is absent, so such extras are rejected. A value of
            // "SCHEDULE_REMIND" is accepted because the comparison ignores case.
            return SCHEDULE_TYPE.equalsIgnoreCase(json.optString("type"));
        } catch (Exception exception) {
            Log.w(TAG, "Parse notification extras failed.", exception);
            return false;
        }
    }
}
