package com.belvanex.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.wellenor.updater.CrashWatchdog;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootstrapActivityTest {

    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<String, byte[]> site = new HashMap<String, byte[]>();
    private final List<String> requested = new ArrayList<String>();
    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.add(request.getUrl().encodedPath());
                byte[] body = site.get(request.getUrl().encodedPath());
                if (body == null) return new MockResponse.Builder().code(404).build();
                return new MockResponse.Builder().body(new Buffer().write(body)).build();
            }
        });
        server.start(InetAddress.getByName("localhost"), 8443);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void serve(String path, String text) {
        site.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private File file(String content) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void serveData() throws Exception {
        serve("/data/manifest.tsv", "# version=3\tbytes=9\nmaps/a.bin\t5\t" + Hashes.sha256(file("alpha"))
                + "\nb.txt\t4\t" + Hashes.sha256(file("beta")) + "\n");
        serve("/data/maps/a.bin", "alpha");
        serve("/data/b.txt", "beta");
    }

    private static String updateJson(long versionCode, String url, File apk) throws Exception {
        return "{\"versionCode\":" + versionCode + ",\"versionName\":\"1.0.45\",\"url\":\"" + url
                + "\",\"size\":" + apk.length() + ",\"sha256\":\"" + Hashes.sha256(apk) + "\"}";
    }

    /** An APK of this package at the given version, made by aapt from a bare manifest. */
    private File makeApk(long versionCode) throws Exception {
        File manifest = tmp.newFile("AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.wellenor.client\" android:versionCode=\"" + versionCode + "\"/>\n")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(tmp.getRoot(), "update.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK,
                "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private String lastStatus(List<String> seen) {
        return seen.get(seen.size() - 1);
    }

    private String doneNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(3302).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void anOfferedUpdateIsDownloadedAndInstalled() throws Exception {
        File apk = makeApk(10045);
        site.put("/update.apk", Files.readAllBytes(apk.toPath()));
        serve("/update.json", updateJson(10045, "https://localhost:8443/update.apk", apk));
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setPackageArchiveInfo(UpdateFiles.file(app).getPath(), pm.getPackageArchiveInfo(apk.getPath(), 0));

        List<String> seen = Launch.launch(app);
        assertEquals("version 1.0.45 installed", lastStatus(seen));
        assertEquals("version 1.0.45 installed", doneNotification());
        assertTrue(seen.toString(), seen.toString().contains("0 MB of 0 MB, "));
        assertTrue(seen.contains("Allow this app to install the update"));
        assertEquals(apk.length(), UpdateFiles.file(app).length());
    }

    @Test
    public void withoutAnUpdateTheDataLandsOnceAndThenIsUpToDate() throws Exception {
        serveData();
        serve("/update.json", updateJson(10044, "https://localhost:8443/update.apk", file("apk")));
        File root = app.getExternalFilesDir(null);

        assertEquals("game data 3 is ready", lastStatus(Launch.launch(app)));
        assertEquals("game data 3 is ready", doneNotification());
        assertEquals("alpha", new String(Files.readAllBytes(new File(root, "maps/a.bin").toPath()), StandardCharsets.UTF_8));
        assertEquals("beta", new String(Files.readAllBytes(new File(root, "b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(new HashSet<String>(Arrays.asList("maps/a.bin", "b.txt")), DataSync.loadState(root));

        requested.clear();
        assertEquals("game data 3 is up to date", lastStatus(Launch.launch(app)));
        assertEquals(Arrays.asList("/update.json", "/data/manifest.tsv"), requested);
    }

    @Test
    public void anUpdateOnAnotherHostIsIgnored() throws Exception {
        serveData();
        serve("/update.json", updateJson(10045, "https://elsewhere:8443/update.apk", file("apk")));
        assertEquals("game data 3 is ready", lastStatus(Launch.launch(app)));
        assertFalse(requested.toString(), requested.contains("/update.apk"));
    }

    @Test
    public void aNativeCrashRelaunchesAndEndsTheProcess() throws Exception {
        ReflectionHelpers.setStaticField(CrashWatchdog.class, "started", false);
        Launch.launch(app);
        Files.write(new File(app.getExternalFilesDir(null), "tombstone_01").toPath(), new byte[]{1});
        long deadline = System.currentTimeMillis() + 15000;
        while (!ShadowProcess.wasKilled(android.os.Process.myPid()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(BootstrapActivity.class.getName(), relaunch.getComponent().getClassName());
    }
}
