package com.belvanex.bootstrap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellenor.updater.UpdateService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.Certificates;
import okhttp3.tls.HandshakeCertificates;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android, to run the app from the README: {@code mvn -q test -Dtest=Launch} starts
 * BootstrapActivity under Robolectric against the release server of {@code stubs/serve}, plays the
 * system's part and prints what the app shows. The system property {@code site} names the served
 * folder (default {@code stubs/site}). Robolectric gives every run fresh app storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(Certificates.decodeCertificatePem(read(new File("stubs/cert/localhost.crt"))))
                .build().sslSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric cannot collect an archive's certificates, so the system's answer for the
        // download is the one it parses from the served APK.
        File site = new File(System.getProperty("site", "stubs/site"));
        File apk = new File(site, Uri.parse(new JSONObject(read(new File(site, "update.json"))).optString("url")).getPath());
        PackageManager pm = app.getPackageManager();
        if (apk.isFile()) {
            shadowOf(pm).setPackageArchiveInfo(UpdateFiles.file(app).getPath(), pm.getPackageArchiveInfo(apk.getPath(), 0));
        }
        launch(app);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Starts the launcher and plays the system's part until its flow has ended: runs the main
     * looper, builds the service it starts, grants the install permission it asks for and answers
     * its install session. Prints and returns each status line and notification text as it
     * changes, then returns the final status line.
     */
    static List<String> launch(Application app) throws Exception {
        ActivityController<BootstrapActivity> controller = Robolectric.buildActivity(BootstrapActivity.class).create();
        TextView status = (TextView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        Set<Integer> committed = new HashSet<Integer>();
        Set<Integer> answered = new HashSet<Integer>();
        final List<String> seen = new ArrayList<String>();
        status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                note(seen, text);
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        note(seen, status.getText());
        controller.start().postCreate(null).resume().visible();
        boolean running = true;
        while (running) {
            running = flowRunning();
            for (PackageInstaller.SessionInfo info : installer.getAllSessions()) {
                int id = info.getSessionId();
                IntentSender receiver = ReflectionHelpers.getField(Shadow.extract(installer.openSession(id)), "statusReceiver");
                // Robolectric answers a commit with no status. Once that answer is queued, the
                // system's real one follows it, before the looper delivers both.
                if (receiver != null && !committed.add(id) && answered.add(id)) {
                    receiver.sendIntent(app, 0,
                            new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            }
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                note(seen, n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            Thread.sleep(20);
        }
        seen.add(status.getText().toString());
        return seen;
    }

    private static void note(List<String> seen, CharSequence text) {
        if (text != null && text.length() > 0 && !seen.contains(text.toString())) {
            seen.add(text.toString());
            System.out.println(text);
        }
    }

    static boolean flowRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("bootstrap".equals(thread.getName()) && thread.isAlive()) return true;
        }
        return false;
    }
}
