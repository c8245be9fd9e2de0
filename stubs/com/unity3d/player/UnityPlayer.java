// Stand-in for the Unity engine's player class (the engine is the host and is not rebuilt here):
// the game's current activity, and the messages that the plug-ins send to the game's objects.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to the game, as "object|method|message", oldest first. */
    public static final List<String> sentMessages = new ArrayList<>();

    /**
     * Delivers nothing, unlike Unity; it prints and records the line for tests.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "|" + method + "|" + message;
        System.out.println("UnitySendMessage " + line);
        synchronized (sentMessages) {
            sentMessages.add(line);
        }
    }
}
