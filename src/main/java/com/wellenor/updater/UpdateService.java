/*
 * Shows download progress in a notification while a foreground service keeps the process, CPU and
 * WiFi awake. The static title, text and percent are shared by the static helpers and the service
 * instance. start sets them and launches the service, and onStartCommand builds the notification
 * from them, promotes the service to foreground and takes a partial wake lock and a WiFi lock.
 * update reposts under the same id to change the shown values. finish stops the service, whose
 * onDestroy releases both locks and removes the ongoing notification, then posts a separate
 * dismissible one that clearDone can remove.
 */
package com.wellenor.updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground service that keeps the process alive while the update downloads.
 * Also holds a partial wake lock and a WiFi lock while it runs.
 */
public class UpdateService extends Service {
  private static final String CHANNEL = "ro3_update";
  private static final int ID = 3301;
  private static final int DONE_ID = 3302;

  private static String title = "Hero Saga";
  private static String text = "";
  /**
   * build maps this value to the progress bar: 42 shows 42 of 100, while -1 shows an indeterminate
   * bar at 0.
   */
  private static int percent = -1; // -1 = indeterminate

  private PowerManager.WakeLock wake;
  private WifiManager.WifiLock wifi;

  public static void start(Context c, String title, String text) {
    UpdateService.title = title;
    UpdateService.text = text;
    UpdateService.percent = -1;
    // Android requires startForeground shortly after startForegroundService, and onStartCommand
    // does this.
    c.startForegroundService(new Intent(c, UpdateService.class));
  }

  /** Updates text/progress; posts a fresh notification (foreground keeps it). */
  public static void update(Context c, String text, int percent) {
    UpdateService.text = text;
    UpdateService.percent = percent;
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    // Reusing ID replaces the foreground notification in place.
    if (nm != null) nm.notify(ID, build(c));
  }

  public static void stop(Context c) {
    c.stopService(new Intent(c, UpdateService.class));
  }

  /**
   * Stops the foreground service (and removes the ongoing download
   * notification) and posts a separate, dismissible completion notification.
   */
  public static void finish(Context c, String title, String text) {
    // The completion notice uses DONE_ID, so removing the ongoing notification in onDestroy does
    // not remove it.
    stop(c);
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;
    UpdateService.title = title;
    UpdateService.text = text;
    Notification n =
        builder(c)
            .setSmallIcon(c.getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build();
    nm.notify(DONE_ID, n);
  }

  /** Dismisses a previously posted {@link #finish} notification. */
  public static void clearDone(Context c) {
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(DONE_ID);
  }

  private static Notification.Builder builder(Context c) {
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(
          new NotificationChannel(
              CHANNEL, "Download do jogo", NotificationManager.IMPORTANCE_LOW));
    }
    Notification.Builder b = new Notification.Builder(c, CHANNEL);
    Intent open = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    if (open != null) {
      // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one launch
      // PendingIntent.
      int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      b.setContentIntent(PendingIntent.getActivity(c, 0, open, f));
    }
    return b;
  }

  private static Notification build(Context c) {
    return builder(c)
        .setSmallIcon(c.getApplicationInfo().icon)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setProgress(100, Math.max(0, percent), percent < 0)
        .build();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification n = build(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(ID, n);
    }
    // onStartCommand runs again for each start call, so the locks are created only once per
    // service instance.
    if (wake == null) {
      wake =
          ((PowerManager) getSystemService(POWER_SERVICE))
              .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ro3:update");
      // The 6-hour timeout releases the wake lock on its own if onDestroy never runs.
      wake.acquire(6 * 60 * 60 * 1000L); // bounded; released in onDestroy
    }
    if (wifi == null) {
      WifiManager m = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (m != null) {
        int mode =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? WifiManager.WIFI_MODE_FULL_HIGH_PERF
                : WifiManager.WIFI_MODE_FULL;
        wifi = m.createWifiLock(mode, "ro3:update");
        wifi.acquire();
      }
    }
    // START_NOT_STICKY means that if the process is killed, the service is not recreated without a
    // new start call.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // isHeld guards against the timed wake lock having already expired, since releasing an unheld
    // lock throws.
    if (wake != null && wake.isHeld()) wake.release();
    if (wifi != null && wifi.isHeld()) wifi.release();
    wake = null;
    wifi = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
