/*
 * Checks how BelriNiaUnityPlayerActivity hosts the game and the native chat: window setup,
 * back-key handling, touch routing, forwarding of permission results, and the app-link entry.
 * ChatHarness launches the activity before each test, opens the chat from a JSON config, exposes
 * the chat's views and events, and tears it down afterwards. The tests click chat views and
 * dispatch key, touch and permission events to the activity, then read the outcome through plugin
 * state, view visibility, toasts and recorded intents. ChatHarness.idle and settle are called
 * before assertions that depend on posted or animated work.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private ActivityController<BelriNiaUnityPlayerActivity> controller;
    private BelriNiaUnityPlayerActivity activity;

    @Before
    public void start() {
        controller = ChatHarness.launch();
        activity = controller.get();
    }

    @After
    public void stop() {
        ChatHarness.finish(controller);
    }

    private boolean key(int action) {
        // A back-key event with the given action, sent through the activity's own dispatch.
        return activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensWithAWhiteOpaqueWindowAsTheGamesActivity() {
        // Launching makes this activity UnityPlayer's current activity.
        assertTrue(UnityPlayer.currentActivity == activity);
        assertEquals(Color.WHITE, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(PixelFormat.OPAQUE, activity.getWindow().getAttributes().format);
    }

    @Test
    public void backStepsTheVisibleChatBackOnePressAtATimeAndThenFinishes() {
        // With READ_MEDIA_IMAGES already granted, the attachment tap opens the panel at once
        // instead of requesting permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ChatHarness.show("{\"sessionId\":\"s1\"}");
        ChatHarness.attachment().performClick();
        assertEquals(View.VISIBLE, ChatHarness.attachments().getVisibility());

        // Back is consumed on key down but acts on key up: down leaves the panel open, and up
        // closes it while the chat stays visible.
        assertTrue(key(KeyEvent.ACTION_DOWN));
        assertEquals(View.VISIBLE, ChatHarness.attachments().getVisibility());
        assertTrue(key(KeyEvent.ACTION_UP));
        assertEquals(View.GONE, ChatHarness.attachments().getVisibility());
        assertTrue(NativeAndroidChatPlugin.IsVisible());

        // A second back closes the chat itself; settle lets the close finish before the plugin
        // reports it hidden and emits "close".
        key(KeyEvent.ACTION_DOWN);
        key(KeyEvent.ACTION_UP);
        ChatHarness.settle();
        assertFalse(NativeAndroidChatPlugin.IsVisible());
        assertTrue(ChatHarness.chatEvents().contains("close"));
        assertFalse(activity.isFinishing());

        // With no chat left to step back, the third back finishes the activity.
        key(KeyEvent.ACTION_DOWN);
        key(KeyEvent.ACTION_UP);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchesReachTheGameUnlessAChatOverlayIsOpen() {
        List<Integer> touches = new ArrayList<>();
        View game = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The listener records only ACTION_DOWN events and returns true for every event, so it
        // consumes whatever reaches the game view.
        game.setOnTouchListener((view, event) -> event.getActionMasked() != MotionEvent.ACTION_DOWN || touches.add(0));
        assertTrue(activity.dispatchTouchEvent(touch()));
        assertEquals(1, touches.size());

        // An open chat alone still lets touches through to the game.
        ChatHarness.show("{\"sessionId\":\"s1\",\"settingsEnabled\":true}");
        assertTrue(activity.dispatchTouchEvent(touch()));
        assertEquals(2, touches.size());

        // Opening the settings overlay makes BlocksTouches true, and the touch is still consumed
        // but never reaches the game view.
        ChatHarness.settings().performClick();
        assertTrue(NativeAndroidChatPlugin.BlocksTouches());
        assertTrue(activity.dispatchTouchEvent(touch()));
        assertEquals(2, touches.size());
    }

    private static MotionEvent touch() {
        // A single ACTION_DOWN at (10, 10) with both times zero.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    @Test
    public void permissionResultsReachTheChat() {
        ChatHarness.show("{\"sessionId\":\"s1\"}");
        ShadowActivity shadow = shadowOf(activity);

        // Without the read permission, the attachment tap requests it with code 7842. Delivering a
        // grant through the activity, then idling, opens the panel, which shows the activity
        // passes results on to the chat.
        ChatHarness.attachment().performClick();
        assertEquals(7842, shadow.getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(7842, new String[] {Manifest.permission.READ_MEDIA_IMAGES},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ChatHarness.idle();
        assertEquals(View.VISIBLE, ChatHarness.attachments().getVisibility());

        ChatHarness.attachment().performClick();
        // Switching to voice and pressing the hold button requests RECORD_AUDIO with code 7841; a
        // denial makes the chat show the microphone-permission toast.
        ChatHarness.voice().performClick();
        ChatHarness.hold().dispatchTouchEvent(touch());
        assertEquals(7841, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(7841, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        ChatHarness.idle();
        assertEquals("未获得麦克风权限，请在设置中开启", ChatHarness.toast());
    }

    @Test
    public void appLinkEntryHandsTheLinkToThePlayerAndFinishes() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("content://links/item/7")).putExtra("from", "push");
        // The entry activity forwards the link's data and extras to the player activity with
        // REORDER_TO_FRONT set, then finishes itself.
        AppLinkEntryActivity entry = Robolectric.buildActivity(AppLinkEntryActivity.class, link).create().get();
        Intent forwarded = shadowOf(entry).getNextStartedActivity();
        assertEquals(BelriNiaUnityPlayerActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(link.getData(), forwarded.getData());
        assertEquals("push", forwarded.getStringExtra("from"));
        assertTrue((forwarded.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(entry.isFinishing());
    }
}
