// Stand-in for the push SDK's collection consent (the SDK is not served here): plain, no logic.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static void enableAutoWakeup(Context context, boolean enable) {
    }

    public static void enableAppTerminate(Context context, boolean enable) {
    }

    /**
     * Empty here; the real SDK records this consent.
     */
    public static void setAuth(Context context, boolean auth) {
    }
}
