/*
 * Shows an ongoing countdown notification for Unity and ends it at a wall-clock time. show posts
 * it on the silent live channel with a system chronometer counting down to endWallMs. It then sets
 * an alarm whose broadcast reaches CountdownExpiryReceiver, which cancels the notification and
 * calls publishFinished. The notification, launch intent and alarm of one countdown all key on
 * notificationId(id) under TAG.
 */
package com.belrinia.countdown;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

/**
 * Unity 调这里：弹出/更新实时倒计时通知；到点把结束提醒推到通知栏。
 */
public final class CountdownPlugin {

  static final String LIVE_CHANNEL     = "companionship_countdown_live_v1";
  static final String FINISHED_CHANNEL = "companionship_countdown_finished_v1";
  static final String TAG              = "belrinia_companionship_countdown";
  static final String EXTRA_ID         = "countdown_id";
  static final String EXTRA_TITLE      = "countdown_title";

  private CountdownPlugin() {}

  /** 弹出或更新“实时”通知。endWallMs 是绝对结束时间（毫秒）。 */
  @SuppressWarnings("unused")
  public static void show(String id, String title, long nowWallMs, long endWallMs) {
    Context context = UnityPlayer.currentActivity.getApplicationContext();
    createChannels(context);
    int notificationId = notificationId(id);

    // 点通知回到游戏
    PendingIntent open = null;
    // The request code is the notification number, so each countdown keeps its own launch
    // PendingIntent; with no launch intent, tapping opens nothing.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (launch != null) {
      open = PendingIntent.getActivity(context, notificationId, launch,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // setWhen(endWallMs) with a counting-down chronometer shows the time left. The timeout set
    // below is that time left, floored at 1000 ms: an end five minutes away gives 300000 ms, and
    // an end already past gives 1000 ms.
    Notification.Builder b = new Notification.Builder(context, LIVE_CHANNEL)
        .setSmallIcon(context.getApplicationInfo().icon)
        .setContentTitle(title)
        .setContentText("剩余时间")
        .setWhen(endWallMs)
        .setShowWhen(true)
        .setUsesChronometer(true)
        .setOngoing(true)           // 用户划不掉
        .setOnlyAlertOnce(true)     // 后续更新不再响
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setVisibility(Notification.VISIBILITY_PUBLIC);
    if (open != null) b.setContentIntent(open);

    // 倒计时走官方 Chronometer，不用自己动效
    b.setChronometerCountDown(true);

    // 兜底：万一 alarm 漏了，系统到点也会把它撤掉，不留僵尸
    b.setTimeoutAfter(Math.max(1000L, endWallMs - System.currentTimeMillis()));

    requestPromotedOngoing(b);

    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    notificationManager.notify(TAG, notificationId, b.build());

    // Setting an alarm with an equal PendingIntent replaces the earlier one, so calling show again
    // with a new endWallMs moves the expiry instead of adding a second.
    scheduleExpiry(context, id, title, endWallMs);
  }

  /** 把实时通知撤掉，并取消对应定时器。 */
  @SuppressWarnings("unused")
  public static void cancel(String id) {
    Context context = UnityPlayer.currentActivity.getApplicationContext();
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    notificationManager.cancel(TAG, notificationId(id));
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    if (alarmManager != null) {
      // Intent matching ignores extras, so an empty title still finds the alarm set with the real
      // title, by request code and receiver class.
      alarmManager.cancel(expiryIntent(context, id, ""));
    }
  }

  /** 到点的提醒：发一条普通通知。 */
  static void publishFinished(Context context, String id, String title) {
    createChannels(context);
    Notification.Builder b = new Notification.Builder(context, FINISHED_CHANNEL)
        .setSmallIcon(context.getApplicationInfo().icon)
        .setContentTitle(title)
        .setContentText("陪伴倒计时已结束")
        .setAutoCancel(true);
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    // The offset puts finished reminders at 70000–74999, apart from live ones at 60000–64999, so
    // cancelling the live notification never removes a reminder.
    notificationManager.notify(TAG, notificationId(id) + 10000, b.build());
  }

  private static void scheduleExpiry(Context context, String id, String title, long endWallMs) {
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    // Without an AlarmManager no finished reminder is posted; the live notification still
    // disappears through its timeout.
    if (alarmManager == null) return;
    // 非精确闹钟：系统空闲时也会到点醒来，不要求精确时间。
    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endWallMs, expiryIntent(context, id, title));
  }

  private static PendingIntent expiryIntent(Context context, String id, String title) {
    Intent intent = new Intent(context, CountdownExpiryReceiver.class);
    intent.putExtra(EXTRA_ID, id);
    intent.putExtra(EXTRA_TITLE, title);
    return PendingIntent.getBroadcast(context, notificationId(id), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static int notificationId(String id) {
    // Maps any id to 60000–64999: the remainder lies in -4999..4999 before abs, so a hashCode of
    // -7 gives 60007, and ids whose hashes share a remainder share one number.
    return Math.abs(id.hashCode() % 5000) + 60000;
  }

  private static void requestPromotedOngoing(Notification.Builder builder) {
    if (Build.VERSION.SDK_INT < 36) return;
    try {
      Notification.Builder.class
          .getMethod("setRequestPromotedOngoing", boolean.class)
          .invoke(builder, true);
    } catch (Exception e) {
      // 没有该方法时降级为普通持续通知
    }
  }

  /**
   * Runs before every post; creating a channel that already exists does not reset settings the
   * user changed on it.
   */
  private static void createChannels(Context context) {
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

    NotificationChannel live = new NotificationChannel(LIVE_CHANNEL, "正在进行的陪伴",
        NotificationManager.IMPORTANCE_LOW);
    live.setSound(null, null);
    live.enableVibration(false);
    notificationManager.createNotificationChannel(live);

    NotificationChannel finished = new NotificationChannel(FINISHED_CHANNEL, "陪伴结束提醒",
        NotificationManager.IMPORTANCE_DEFAULT);
    notificationManager.createNotificationChannel(finished);
  }
}
