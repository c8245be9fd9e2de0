// Stand-in for the push SDK's entry point (the SDK is not served here): plain, no logic.
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.data.JPushCollectControl;

public class JPushInterface {
    public static void setLinkMergeEnable(Context context, boolean enable) {
    }

    public static void setSmartPushEnable(Context context, boolean enable) {
    }

    public static void setDataInsightsEnable(Context context, boolean enable) {
    }

    public static void setGeofenceEnable(Context context, boolean enable) {
    }

    /**
     * Ignores the control; the real SDK applies it to what it collects.
     */
    public static void setCollectControl(Context context, JPushCollectControl control) {
    }
}
