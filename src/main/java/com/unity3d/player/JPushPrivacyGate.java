/*
 * Sets up the JPush SDK only after stored consent, and applies its privacy settings once per
 * process. Consent is the inverse of the "isFirstStart" preference in "base", which defaults to
 * true; until it is stored as false, prepare returns false and changes nothing. The first
 * successful prepare turns off wakeup, termination handling, link merging, smart push, data
 * insights, geofencing and device-identifier collection, then grants collection auth.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushCollectControl;

public final class JPushPrivacyGate
{
    /**
     * Set only after every setting is applied. Because prepare is synchronized, concurrent callers
     * cannot apply the settings twice.
     */
    private static boolean prepared;

    private JPushPrivacyGate()
    {
    }

    public static boolean hasConsent(Context context)
    {
        if (context == null)
            return false;

        SharedPreferences preferences = context.getSharedPreferences("base", Context.MODE_PRIVATE);
        return !preferences.getBoolean("isFirstStart", true);
    }

    public static synchronized boolean prepare(Context context)
    {
        // Consent is checked before the prepared flag, so prepare returns false whenever consent
        // is absent, even after an earlier successful run.
        if (!hasConsent(context))
            return false;
        if (prepared)
            return true;

        Context applicationContext = context.getApplicationContext();

        // Keep the SDK quiet even after the user has accepted the app policy.
        JCollectionAuth.enableAutoWakeup(applicationContext, false);
        JCollectionAuth.enableAppTerminate(applicationContext, false);
        JPushInterface.setLinkMergeEnable(applicationContext, false);
        JPushInterface.setSmartPushEnable(applicationContext, false);
        JPushInterface.setDataInsightsEnable(applicationContext, false);
        JPushInterface.setGeofenceEnable(applicationContext, false);

        JPushCollectControl collectControl = new JPushCollectControl.Builder()
            .imei(false)
            .imsi(false)
            .mac(false)
            .ssid(false)
            .bssid(false)
            .wifi(false)
            .cell(false)
            .build();
        JPushInterface.setCollectControl(applicationContext, collectControl);
        // Collection auth is granted last, after every restriction is in place.
        JCollectionAuth.setAuth(applicationContext, true);

        prepared = true;
        return true;
    }
}
