package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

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
        NativeAndroidChatPlugin.Dispatch("Hide", "");
        idle();
        controller.pause().stop().destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void dispatch(String command, String payload) {
        NativeAndroidChatPlugin.Dispatch(command, payload);
        idle();
    }

    static void show(String payload) {
        dispatch("SetUnityGameObject", "Chat");
        dispatch("Show", payload);
    }

    static View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    static <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root(), type, found);
        return found;
    }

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

    static void dump(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " vis=" + view.getVisibility() + " " + view.getWidth() + "x" + view.getHeight()
                + (view instanceof android.widget.TextView ? " text=" + ((android.widget.TextView) view).getText() : ""));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
