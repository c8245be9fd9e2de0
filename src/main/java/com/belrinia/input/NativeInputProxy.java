/*
 * Gives Unity text input through a fully transparent native EditText placed over the game view, so
 * the system keyboard types into a real field. Unity calls the static methods from any thread, and
 * each posts its work to the UI thread. Show builds the field on first use and records the Unity
 * object that receives UnitySendMessage callbacks for text, selection, focus and submit. SetText,
 * UpdateFrame, Hide and Destroy do nothing until the field exists; after Destroy the next Show
 * builds a new one. The syncing flag marks changes pushed from Unity so they are not echoed back.
 */
package com.belrinia.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public final class NativeInputProxy {
  /**
   * Taken from UnityPlayer on first use and kept afterwards.
   */
  private static Activity activity;
  private static ProxyEditText editText;
  private static String unityObjectName;
  /**
   * True only while Unity-supplied text and selection are applied on the UI thread; the listeners
   * skip their callbacks then.
   */
  private static boolean syncing;

  private NativeInputProxy() {
  }

  public static void Show(final String objectName, final String text, final int start, final int end) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ensureEditor();
        unityObjectName = objectName;
        editText.setVisibility(View.VISIBLE);
        // setText and setSelection fire the text and selection callbacks synchronously, so the
        // flag must surround both calls.
        syncing = true;
        editText.setText(text == null ? "" : text);
        setSelection(start, end);
        syncing = false;

        // Taking focus triggers the focus listener, which reports "1" to Unity.
        editText.requestFocus();
        InputMethodManager inputMethodManager =
            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
          inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
      }
    });
  }

  public static void SetText(final String text, final int start, final int end) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (editText == null) {
          return;
        }

        syncing = true;
        editText.setText(text == null ? "" : text);
        setSelection(start, end);
        syncing = false;
      }
    });
  }

  public static void UpdateFrame(final int x, final int y, final int width, final int height) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (editText == null) {
          return;
        }

        // Margins count from the top-left corner because of the LEFT|TOP gravity set in
        // ensureEditor; the values are applied as given.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editText.getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = width;
        layoutParams.height = height;
        editText.setLayoutParams(layoutParams);
      }
    });
  }

  public static void Hide() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (editText == null) {
          return;
        }

        // Clearing focus reports "0" through the focus listener; the view stays attached and is
        // only hidden.
        editText.clearFocus();
        editText.setVisibility(View.GONE);
        InputMethodManager inputMethodManager =
            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
          inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
      }
    });
  }

  public static void Destroy() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (editText == null) {
          return;
        }

        ((ViewGroup) editText.getParent()).removeView(editText);
        // The target name and the cached activity are kept; a later Show builds a fresh field.
        editText = null;
      }
    });
  }

  private static void ensureEditor() {
    if (activity == null) {
      activity = UnityPlayer.currentActivity;
    }

    if (editText != null) {
      return;
    }

    // 透明的原生输入框，只用来接收输入法，内容同步给 Unity
    editText = new ProxyEditText(activity);
    editText.setBackground(new ColorDrawable(0));
    // Colour 0 is fully transparent, so neither the text nor the hint shows over the game.
    editText.setTextColor(0);
    editText.setHintTextColor(0);
    editText.setSingleLine(true);
    editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
    editText.setGravity(Gravity.LEFT | Gravity.TOP);
    editText.setPadding(0, 0, 0, 0);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    editText.setSelectAllOnFocus(false);
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean submitAction = actionId == EditorInfo.IME_ACTION_SEND
            || actionId == EditorInfo.IME_ACTION_DONE;
        boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
            && event.getAction() == KeyEvent.ACTION_DOWN;
        if (submitAction || enterKey) {
          // Sends only when there is no key event or the event is a key-down, so a submit action
          // arriving with a key-up event is consumed without being sent a second time.
          if (unityObjectName != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
            UnityPlayer.UnitySendMessage(unityObjectName, "OnNativeInputSubmit", "");
          }
          return true;
        }
        return false;
      }
    });
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (!syncing && unityObjectName != null) {
          // Sends the whole current text, not only the changed range.
          UnityPlayer.UnitySendMessage(unityObjectName, "OnNativeInputTextChanged", text.toString());
        }
      }

      @Override
      public void afterTextChanged(Editable text) {
      }
    });
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (unityObjectName != null) {
          UnityPlayer.UnitySendMessage(unityObjectName, "OnNativeInputFocusChanged", hasFocus ? "1" : "0");
        }
      }
    });

    // Starts at 1x1 and hidden; UpdateFrame later sets the real position and size.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1, 1);
    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
    activity.addContentView(editText, layoutParams);
    editText.setVisibility(View.GONE);
  }

  private static void setSelection(int start, int end) {
    int textLength = editText.length();
    // Clamps both ends into 0..length without reordering them; with length 5, (-2, 9) becomes (0,
    // 5).
    int safeStart = Math.max(0, Math.min(start, textLength));
    int safeEnd = Math.max(0, Math.min(end, textLength));
    editText.setSelection(safeStart, safeEnd);
  }

  private static void runOnUiThread(Runnable runnable) {
    if (activity == null) {
      activity = UnityPlayer.currentActivity;
    }

    // Without an activity the work is dropped; when already on the UI thread,
    // Activity.runOnUiThread runs it at once.
    if (activity != null) {
      activity.runOnUiThread(runnable);
    }
  }

  private static final class ProxyEditText extends EditText {
    ProxyEditText(Context context) {
      super(context);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
      super.onSelectionChanged(selStart, selEnd);
      // Reports the selection as "start:end", for example "2:5", except while syncing.
      if (!syncing && unityObjectName != null) {
        UnityPlayer.UnitySendMessage(unityObjectName, "OnNativeInputSelectionChanged", selStart + ":" + selEnd);
      }
    }
  }
}
