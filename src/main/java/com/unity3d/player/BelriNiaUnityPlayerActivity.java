/*
 * Extends NFCUnityPlayerActivity so that NativeAndroidChatPlugin and CWebViewPlugin get the first
 * chance at back keys, touches and permission results before Unity does. The window is set to an
 * opaque white background before the base onCreate runs.
 */
package com.unity3d.player;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.yourcompany.nfc.NFCUnityPlayerActivity;

import net.gree.unitywebview.CWebViewPlugin;

public class BelriNiaUnityPlayerActivity extends NFCUnityPlayerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Both window settings are applied ahead of super.onCreate, so they are already in place
        // when the base class sets up its content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getWindow().setFormat(PixelFormat.OPAQUE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // While the chat is visible, both the DOWN and UP back events are consumed here so neither
        // reaches Unity. Only a completed, non-canceled UP calls HandleBack, which gives one back
        // action per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && NativeAndroidChatPlugin.IsVisible()) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                NativeAndroidChatPlugin.HandleBack();
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed()
    {
        // HandleBack's return value decides whether the default back behavior runs; false falls
        // through to the base class.
        if (!NativeAndroidChatPlugin.HandleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Voice permission request
        if (requestCode == 7841) {
            NativeAndroidChatPlugin.OnVoicePermissionResult();
        }
        // Photo permission request
        if (requestCode == 7842) {
            NativeAndroidChatPlugin.OnPhotoPermissionResult();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The order of checks matters. A touch block swallows every event. A visible chat gets
        // normal view dispatch with the web view skipped. Only in the remaining case may
        // CWebViewPlugin consume the event first.
        if (NativeAndroidChatPlugin.BlocksTouches()) {
            return true;
        }

        if (NativeAndroidChatPlugin.IsVisible()) {
            return super.dispatchTouchEvent(ev);
        }

        if (CWebViewPlugin.DispatchTouchEvent(ev)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }
}
