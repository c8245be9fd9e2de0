/*
 * Runs when the expiry alarm set by CountdownPlugin fires: cancels the live countdown notification
 * for the id in the intent, then posts the finished reminder with a default title if none came
 * along.
 */
package com.belrinia.countdown;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 陪伴倒计时到点：撤掉对应的“实时”通知，并发一条结束提醒。
 */
public final class CountdownExpiryReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String id = intent.getStringExtra(CountdownPlugin.EXTRA_ID);
    String title = intent.getStringExtra(CountdownPlugin.EXTRA_TITLE);
    // Without an id there is no notification number to derive, so nothing is done.
    if (id == null) {
      return;
    }

    NotificationManager notificationManager =
        context.getSystemService(NotificationManager.class);
    notificationManager.cancel(CountdownPlugin.TAG,
        CountdownPlugin.notificationId(id));

    CountdownPlugin.publishFinished(context, id, title != null ? title : "陪伴");
  }
}
