// Stand-in for the web view plug-in (a renderer, not rebuilt here). No web view is open, so it
// claims no touch.
package net.gree.unitywebview;

import android.view.MotionEvent;

public class CWebViewPlugin {
    public static boolean DispatchTouchEvent(MotionEvent event) {
        return false;
    }
}
