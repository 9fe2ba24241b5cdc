/*
 * Feeds ApkInstaller install-session results directly, as the package installer would broadcast
 * them, and checks the state it keeps. A failure keeps its status code and message, a pending user
 * action launches the confirmation intent it carries, and reset returns to IDLE.
 */
package com.wellenor.updater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {

  @Test
  public void failureKeepsItsMessageUserActionStartsTheConfirmationAndResetIsIdle() {
    Application app = RuntimeEnvironment.getApplication();
    new ApkInstaller().onReceive(app, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
    // Status and message are read through static methods, so the state outlives the receiver
    // instance that set it.
    assertEquals(PackageInstaller.STATUS_FAILURE_CONFLICT, ApkInstaller.status());
    assertEquals("conflict", ApkInstaller.message());

    Intent confirm = new Intent("confirm");
    new ApkInstaller().onReceive(app, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals(PackageInstaller.STATUS_PENDING_USER_ACTION, ApkInstaller.status());
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals("confirm", started.getAction());
    // The confirmation is started from a non-activity context, which Android allows only with
    // FLAG_ACTIVITY_NEW_TASK set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

    // Resetting here leaves the shared static state idle for later tests.
    ApkInstaller.reset();
    assertEquals(ApkInstaller.IDLE, ApkInstaller.status());
  }
}
