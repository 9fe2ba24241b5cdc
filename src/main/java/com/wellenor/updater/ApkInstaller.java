/*
 * Installs an APK from a file path as an update of the running app's own package and reports the
 * outcome asynchronously. install streams the file into a PackageInstaller session and commits it
 * with a PendingIntent that broadcasts back to this receiver, and onReceive then stores the
 * result. The result lives in two static volatile fields shared by the caller's thread and the
 * receiver. Callers poll them through status() and message() and clear them with reset().
 */
package com.wellenor.updater;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Installs a downloaded APK through PackageInstaller. */
public class ApkInstaller extends BroadcastReceiver {

  /**
   * Both sentinels are negative values that PackageInstaller's own status codes do not use, so a
   * poll can tell "not started" and "committing" apart from a real result.
   */
  public static final int PENDING = -101;
  public static final int IDLE = -100;
  private static final String ACTION = "com.wellenor.updater.APK_INSTALL_STATUS";

  private static volatile int status = IDLE;
  private static volatile String message = "";

  public static int status() {
    return status;
  }

  public static String message() {
    // onReceive stores the raw status-message extra, which can be null.
    return message == null ? "" : message;
  }

  public static void reset() {
    status = IDLE;
    message = "";
  }

  public static boolean canInstall(Context context) {
    return context.getPackageManager().canRequestPackageInstalls();
  }

  public static void openInstallSettings(Context context) {
    Intent intent =
        new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static void install(Context context, String path) {
    status = PENDING;
    message = "";
    PackageInstaller.Session session = null;
    try {
      PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(context.getPackageName());
      // The session id is reused as the PendingIntent request code, so each session gets its own
      // callback.
      int sessionId = packageInstaller.createSession(params);
      session = packageInstaller.openSession(sessionId);
      File apk = new File(path);
      try (InputStream in = new FileInputStream(apk);
          OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        // fsync flushes the written bytes before the streams close and the session is committed.
        session.fsync(out);
      }
      Intent callback =
          new Intent(ACTION).setPackage(context.getPackageName()).setClass(context, ApkInstaller.class);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On Android 12 and later the PendingIntent must be mutable because the installer fills in
        // the status extras that onReceive reads.
        flags |= PendingIntent.FLAG_MUTABLE;
      }
      PendingIntent pendingIntent =
          PendingIntent.getBroadcast(context, sessionId, callback, flags);
      session.commit(pendingIntent.getIntentSender());
      session.close();
      // status updates arrive through ApkInstaller.onReceive
    } catch (Exception e) {
      // Any failure before commit ends in STATUS_FAILURE with the exception text, and the
      // half-written session is abandoned.
      status = PackageInstaller.STATUS_FAILURE;
      message = e.toString();
      try {
        if (session != null) session.abandon();
      } catch (Exception ignored) {
        // best effort
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    // When the user must confirm, the installer's confirmation activity is started and status
    // stays STATUS_PENDING_USER_ACTION until a later broadcast delivers the final outcome.
    if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) {
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          context.startActivity(confirm);
        } catch (Exception e) {
          message = e.toString();
          code = PackageInstaller.STATUS_FAILURE;
        }
      }
    }
    status = code;
  }
}
