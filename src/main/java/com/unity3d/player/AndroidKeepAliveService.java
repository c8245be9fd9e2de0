/*
 * Runs a foreground service that shows an ongoing, low-importance notification for as long as it
 * is alive. The static start and stop methods send explicit intents through the application
 * context, and start passes a title and content that fall back to defaults when null or empty.
 * onCreate sets the shared running flag and creates the notification channel. onStartCommand
 * builds the notification from the intent extras and moves the service to the foreground, and
 * onDestroy clears the flag.
 */
package com.unity3d.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class AndroidKeepAliveService extends Service {
    private static final String TAG = "AndroidKeepAlive";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CONTENT = "content";
    private static final String CHANNEL_ID = "belrinia_keep_alive";
    private static final String CHANNEL_NAME = "BelriNia Background";
    private static final String DEFAULT_TITLE = "喵窝运行中";
    private static final String DEFAULT_CONTENT = "后台服务运行中";
    private static final int NOTIFICATION_ID = 10086;

    /**
     * Volatile so that a read from any thread sees the value written by the main-thread lifecycle
     * callbacks. It tracks the service lifecycle, not whether start returned true.
     */
    private static volatile boolean sIsRunning;

    public static boolean start(Context context, String title, String content) {
        if (context == null) {
            Log.e(TAG, "Context is null");
            return false;
        }

        Intent intent = new Intent(context, AndroidKeepAliveService.class);
        // Defaults are applied here and again in onStartCommand, so a service restarted with a
        // null intent still shows text.
        intent.putExtra(EXTRA_TITLE, isNullOrEmpty(title) ? DEFAULT_TITLE : title);
        intent.putExtra(EXTRA_CONTENT, isNullOrEmpty(content) ? DEFAULT_CONTENT : content);

        try {
            // startForegroundService requires the service to call startForeground soon after it
            // starts, which onStartCommand does. Any Throwable thrown here is logged and reported
            // as false.
            context.getApplicationContext().startForegroundService(intent);
            return true;
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to start foreground service", throwable);
            return false;
        }
    }

    public static boolean stop(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null");
            return false;
        }

        try {
            Context applicationContext = context.getApplicationContext();
            // Returns stopService's result: true if a running instance was told to stop, false if
            // none was running.
            return applicationContext.stopService(new Intent(applicationContext, AndroidKeepAliveService.class));
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to stop foreground service", throwable);
            return false;
        }
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is reached only through start
        // and stop.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sIsRunning = true;
        // The channel must exist before onStartCommand builds a notification on CHANNEL_ID.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification(
            getExtraOrDefault(intent, EXTRA_TITLE, DEFAULT_TITLE),
            getExtraOrDefault(intent, EXTRA_CONTENT, DEFAULT_CONTENT)
        );

        // From API 29 the service type is passed with the call; older releases take only the id
        // and the notification.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent that getExtraOrDefault turns into the defaults.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sIsRunning = false;
        super.onDestroy();
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static String getExtraOrDefault(Intent intent, String key, String defaultValue) {
        if (intent == null) {
            return defaultValue;
        }

        String value = intent.getStringExtra(key);
        return isNullOrEmpty(value) ? defaultValue : value;
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Returns early if the channel already exists, so the channel is created only once per
        // CHANNEL_ID.
        if (notificationManager == null || notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * setOngoing keeps the user from swiping the notification away, and setLocalOnly keeps it from
     * being bridged to other devices.
     */
    private Notification buildNotification(String title, String content) {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(resolveSmallIcon())
            .setContentIntent(buildLaunchPendingIntent())
            .setOngoing(true)
            .setShowWhen(false)
            .setLocalOnly(true)
            .setCategory(Notification.CATEGORY_SERVICE);

        return builder.build();
    }

    private int resolveSmallIcon() {
        int applicationIcon = getApplicationInfo().icon;
        // An application with no declared icon reports 0, which is not a usable small icon, so the
        // platform default app icon is used instead.
        return applicationIcon != 0 ? applicationIcon : android.R.drawable.sym_def_app_icon;
    }

    private PendingIntent buildLaunchPendingIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity, so an
        // empty intent is used and a PendingIntent can still be built.
        if (intent == null) {
            intent = new Intent();
        }

        // FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT updates
        // the extras of an existing matching PendingIntent with request code 0.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, intent, flags);
    }
}
