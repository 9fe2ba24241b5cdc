package com.wellenor.updater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

/**
 * Watches the app's external files directory for a new non-empty tombstone file.
 * When one appears, it relaunches the app (capped at 2 relaunches per 10 minutes)
 * and then kills this process.
 */
public final class CrashWatchdog extends Thread {

  private static final String TAG = "Ro3Watchdog";
  private static final int MAX_RELAUNCHES = 2;
  private static final long WINDOW_MS = 10L * 60L * 1000L;

  private final Context context;
  private final File dir;
  private static volatile boolean started;

  private CrashWatchdog(Context context, File dir) {
    super("ro3-crash-watchdog");
    setDaemon(true);
    this.context = context;
    this.dir = dir;
  }

  /**
   * Synchronized with the started flag so only one watchdog thread ever runs. A missing external
   * directory leaves it unstarted, so a later call can retry.
   */
  public static synchronized void start(Activity activity) {
    if (started || activity == null) return;
    try {
      Context ctx = activity.getApplicationContext();
      File dir = ctx.getExternalFilesDir(null);
      if (dir == null) return;
      // Drop leftovers from previous runs so a stale tombstone can't fire us.
      File[] entries = dir.listFiles();
      if (entries != null) {
        for (File f : entries) {
          if (f.getName().startsWith("tombstone_")) f.delete();
        }
      }
      started = true;
      new CrashWatchdog(ctx, dir).start();
      Log.i(TAG, "watching " + dir);
    } catch (Throwable t) {
      // Watchdog must never break the game.
      Log.e(TAG, "not started: " + t);
    }
  }

  @Override
  public void run() {
    try {
      while (true) {
        Thread.sleep(1_000);
        File[] entries = dir.listFiles();
        if (entries == null) continue;
        boolean crashed = false;
        for (File f : entries) {
          // Empty tombstones are ignored until something is written into them.
          if (f.getName().startsWith("tombstone_") && f.length() > 0) {
            crashed = true;
            break;
          }
        }
        if (!crashed) continue;
        // Give the just-signalled process a beat to finish writing the dump.
        Thread.sleep(1_500);
        recover();
        return;
      }
    } catch (Throwable t) {
      Log.e(TAG, "watchdog stopped: " + t);
    }
  }

  private void recover() {
    long now = System.currentTimeMillis();
    SharedPreferences p = context.getSharedPreferences("ro3_watchdog", Context.MODE_PRIVATE);
    // "a" is the older and "b" the newer of the last two relaunch times, and 0 counts as long ago.
    // Example: relaunches at 0 and 4 minutes, then a crash at 7 minutes finds both inside the
    // window, so there is no relaunch. A crash at 11 minutes finds one, relaunches, and stores
    // a=4, b=11.
    long t1 = p.getLong("a", 0);
    long t2 = p.getLong("b", 0);
    int recent = 0;
    if (now - t1 < WINDOW_MS) recent++;
    if (now - t2 < WINDOW_MS) recent++;
    if (recent < MAX_RELAUNCHES) {
      // commit rather than apply, because the process is killed shortly after and the write must
      // land first.
      p.edit().putLong("a", t2).putLong("b", now).commit();
      try {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
          launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          context.startActivity(launch);
          Log.w(TAG, "native crash: relaunching");
        }
      } catch (Throwable t) {
        Log.e(TAG, "relaunch failed: " + t);
      }
      // Give the new instance a head start before we die.
      try { Thread.sleep(400); } catch (InterruptedException ignored) {}
    } else {
      Log.w(TAG, "native crash: relaunch cap reached, ending the frozen process only");
    }
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
