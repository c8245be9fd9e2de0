/*
 * Drives NativeInputProxy, which places a native EditText over the game activity's content view
 * and reports edits to a named game object as Object|Method|value strings in
 * UnityPlayer.sentMessages. The proxy's static calls post their UI work, so every step idles the
 * main looper before checking. The single test walks the whole life cycle in order: calls before
 * any Show, Show, then typing and submit. After that come SetText and UpdateFrame from the game,
 * then Hide, and finally Destroy followed by a fresh Show.
 */
package com.belrinia.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.unity3d.player.BelriNiaUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeInputProxyTest {
    /**
     * The list is shared across the program, so it is cleared before each phase and then holds
     * only that phase's messages.
     */
    private final List<String> sent = UnityPlayer.sentMessages;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText editor(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The proxy's editor is expected as the content view's last child; when no editor was
        // added, that child is the game view and null is returned.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof EditText ? (EditText) last : null;
    }

    /** The proxy keeps the first activity it sees, so one game session runs in one test. */
    @Test
    public void reportsTypingSelectionFocusAndSubmitToTheNamedObject() {
        sent.clear();
        Activity activity = Robolectric.buildActivity(BelriNiaUnityPlayerActivity.class).setup().get();
        // These calls come before any Show, and the check below shows they create no editor.
        NativeInputProxy.SetText("early", 0, 0);
        NativeInputProxy.UpdateFrame(1, 2, 3, 4);
        NativeInputProxy.Hide();
        idle();
        assertNull(editor(activity));

        // A selection of -2..10 on three characters ends as 0..3, so both bounds are clamped to
        // the text.
        NativeInputProxy.Show("Field", "abc", -2, 10);
        idle();
        EditText editor = editor(activity);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertTrue(editor.hasFocus());
        assertEquals(0, editor.getSelectionStart());
        assertEquals(3, editor.getSelectionEnd());
        // Focusing moves the caret and puts it back, which is reported; the text Unity gave is not.
        assertEquals("Field|OnNativeInputFocusChanged|1", sent.get(sent.size() - 1));
        assertEquals("Field|OnNativeInputSelectionChanged|0:3", sent.get(sent.size() - 2));
        assertTrue(sent.stream().noneMatch(message -> message.contains("TextChanged")));

        sent.clear();
        editor.getText().append("d");
        editor.setSelection(1, 2);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Expected order: the whole new text, the selection the append left (0:4), the explicit
        // 1:2, then submit with an empty value.
        assertEquals(List.of("Field|OnNativeInputTextChanged|abcd", "Field|OnNativeInputSelectionChanged|0:4",
                "Field|OnNativeInputSelectionChanged|1:2", "Field|OnNativeInputSubmit|"), sent);

        sent.clear();
        // A down/up pair of Enter reports a single submit.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of("Field|OnNativeInputSubmit|"), sent);

        sent.clear();
        // A selection end of 9 on two characters is clamped to 2. The empty list checked below
        // shows that text and frame set by the game are not echoed back to it.
        NativeInputProxy.SetText("xy", 1, 9);
        NativeInputProxy.UpdateFrame(10, 20, 300, 40);
        idle();
        assertEquals("xy", editor.getText().toString());
        assertEquals(1, editor.getSelectionStart());
        assertEquals(2, editor.getSelectionEnd());
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) editor.getLayoutParams();
        // UpdateFrame's x and y become the left and top margins, and its last two values become
        // the width and height.
        assertEquals(List.of(10, 20, 300, 40), List.of(frame.leftMargin, frame.topMargin, frame.width, frame.height));
        assertTrue(sent.isEmpty());

        NativeInputProxy.Hide();
        idle();
        assertEquals(View.GONE, editor.getVisibility());
        // Hiding the editor reports focus lost, with 0 as the value.
        assertEquals("Field|OnNativeInputFocusChanged|0", sent.get(sent.size() - 1));
        assertTrue(!editor.hasFocus());

        // Destroy removes the editor from the content view, and the next Show builds a new editor
        // instead of reusing the old one.
        NativeInputProxy.Destroy();
        idle();
        assertNull(editor(activity));
        NativeInputProxy.Show("Other", "", 0, 0);
        idle();
        assertTrue(editor(activity) != editor);
        NativeInputProxy.Destroy();
        idle();
    }
}
