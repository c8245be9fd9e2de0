/*
 * Shared helpers for the chat tests. launch starts BelriNiaUnityPlayerActivity with a cleared
 * message log, show names the game object and opens the page, and dispatch sends a command and
 * idles the main looper so its UI work is done before the test looks. Views are found in two ways:
 * by walking the latest dialog's decor view, or by fixed child positions counted from the message
 * list and the input field. Messages to the game are read from UnityPlayer.sentMessages, filtered
 * to the Chat object's chat method, and split into action and JSON payload.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the game's activity and drives the chat page the way the game and a user do. */
final class ChatHarness {
    private ChatHarness() {
    }

    static ActivityController<BelriNiaUnityPlayerActivity> launch() {
        UnityPlayer.sentMessages.clear();
        return Robolectric.buildActivity(BelriNiaUnityPlayerActivity.class).setup();
    }

    static void finish(ActivityController<BelriNiaUnityPlayerActivity> controller) {
        // Hides the page before tearing the activity down, idling after each step so the next test
        // does not start with a chat still shown.
        NativeAndroidChatPlugin.Dispatch("Hide", "");
        idle();
        controller.pause().stop().destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations and short delays run out. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static void dispatch(String command, String payload) {
        NativeAndroidChatPlugin.Dispatch(command, payload);
        idle();
    }

    static void show(String payload) {
        // Must precede Show; chatEvents only recognises messages addressed to the object named
        // Chat.
        dispatch("SetUnityGameObject", "Chat");
        dispatch("Show", payload);
    }

    static View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    static <T extends View> List<T> views(Class<T> type) {
        return within(root(), type);
    }

    static <T extends View> List<T> within(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    /**
     * Depth-first with the parent before its children, so index 0 is the first match in tree order
     * and the dialog root itself can match.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /** The messages the chat sent to the game, "action:json" each. */
    static List<String> chatEvents() {
        List<String> events = new ArrayList<>();
        for (String line : UnityPlayer.sentMessages) {
            if (line.startsWith("Chat|OnNativeChatMessage|")) {
                events.add(line.substring("Chat|OnNativeChatMessage|".length()));
            }
        }
        return events;
    }

    /** Runs the main looper until the condition holds, while the chat's worker threads go on. */
    static void waitFor(BooleanSupplier condition) {
        // Uses a wall-clock deadline because the chat's worker threads run in real time while the
        // main looper only moves when idled.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives worker threads time to post results before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The payloads of the events with this action, oldest first. */
    static List<JSONObject> events(String action) {
        List<JSONObject> found = new ArrayList<>();
        for (String event : chatEvents()) {
            // The colon keeps one action from matching another that starts with it: asking for
            // send will not match send-json.
            if (event.startsWith(action + ":")) {
                found.add(NativeAndroidChatPlugin.json(event.substring(action.length() + 1)));
            }
        }
        return found;
    }

    /** The payload of the last event with this action, or null. */
    static JSONObject event(String action) {
        List<JSONObject> found = events(action);
        // The last entry in the list is the newest event.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The types of the voice events, oldest first. */
    static List<String> voiceTypes() {
        List<String> types = new ArrayList<>();
        for (JSONObject event : events("voice")) {
            types.add(event.optString("type"));
        }
        return types;
    }

    static ListView list() {
        return views(ListView.class).get(0);
    }

    static ViewGroup page() {
        return (ViewGroup) list().getParent();
    }

    static View back() {
        // The back button is the first child of the page's first child, the header; settings is
        // that header's third child.
        return ((ViewGroup) page().getChildAt(0)).getChildAt(0);
    }

    static View settings() {
        return ((ViewGroup) page().getChildAt(0)).getChildAt(2);
    }

    static EditText input() {
        return views(EditText.class).get(0);
    }

    static View send() {
        // Inside the input row, send is the third child and hold-to-talk the second. voice and
        // attachment are the first and third children of the row one level up.
        return ((ViewGroup) input().getParent()).getChildAt(2);
    }

    static View hold() {
        return ((ViewGroup) input().getParent()).getChildAt(1);
    }

    static View voice() {
        return ((ViewGroup) input().getParent().getParent()).getChildAt(0);
    }

    static View attachment() {
        return ((ViewGroup) input().getParent().getParent()).getChildAt(2);
    }

    /** The attachment panel: its first child holds the camera, album and gift sources. */
    static ViewGroup attachments() {
        // The attachment panel is the page's last child.
        return (ViewGroup) page().getChildAt(page().getChildCount() - 1);
    }

    static View source(int index) {
        return ((ViewGroup) attachments().getChildAt(0)).getChildAt(index);
    }

    /** The text of the toast the chat shows, or "" when none is shown. */
    static String toast() {
        List<TextView> labels = views(TextView.class);
        // Takes the toast's label to be the last TextView in tree order; it counts as shown only
        // while its parent is visible.
        TextView text = labels.get(labels.size() - 1);
        return ((View) text.getParent()).getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** The texts the message list shows, one per message row. */
    static List<String> shownTexts() {
        ListView list = list();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row afresh from the adapter, with no recycled view, and reads its third
            // TextView as the message text.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(within(row, TextView.class).get(2).getText().toString());
        }
        return texts;
    }
}
