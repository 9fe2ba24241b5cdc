package com.belvanex.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest {

    static final Download.Stoppable NEVER = new Download.Stoppable() {
        @Override
        public boolean stopped() {
            return false;
        }
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final Download download = new Download("test/1");
    private final byte[] body = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);
    private File dest;
    private String sha;

    @Before
    public void setUp() throws Exception {
        server.start();
        dest = new File(tmp.getRoot(), "game.apk");
        File whole = tmp.newFile();
        Files.write(whole.toPath(), body);
        sha = Hashes.sha256(whole);
    }

    @After
    public void tearDown() {
        server.close();
    }

    static MockResponse response(int code, String body) {
        return new MockResponse.Builder().code(code).body(body).build();
    }

    private Download.Result fetch(int attempts) {
        return download.downloadData(server.url("/f").toString(), dest, body.length, sha, attempts, null, NEVER);
    }

    private void writePart(int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(dest.getPath() + ".part")) {
            out.write(body, 0, bytes);
        }
    }

    @Test
    public void resumesThePartWithRange() throws Exception {
        writePart(8);
        server.enqueue(response(206, "89abcdefghij"));
        Download.Result result = fetch(1);
        assertTrue(result.error, result.ok);
        assertEquals("bytes=8-", server.takeRequest().getHeaders().get("Range"));
        assertEquals(new String(body, StandardCharsets.UTF_8), new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void a416DropsThePartAndStartsOver() throws Exception {
        writePart(8);
        server.enqueue(response(416, ""));
        server.enqueue(response(200, new String(body, StandardCharsets.UTF_8)));
        assertTrue(fetch(2).ok);
        assertEquals("bytes=8-", server.takeRequest().getHeaders().get("Range"));
        assertNull(server.takeRequest().getHeaders().get("Range"));
    }

    @Test
    public void a503WaitsForRetryAfterThenSucceeds() throws Exception {
        server.enqueue(new MockResponse.Builder().code(503).addHeader("Retry-After", "1").build());
        server.enqueue(response(200, new String(body, StandardCharsets.UTF_8)));
        long start = System.currentTimeMillis();
        assertTrue(fetch(2).ok);
        // Retry-After's second comes on top of the first backoff's.
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void refusalsFailAtOnceAndLeaveNoFile() throws Exception {
        server.enqueue(response(404, "gone"));
        Download.Result gone = fetch(5);
        assertFalse(gone.ok);
        assertTrue(gone.error, gone.error.contains("404"));
        assertEquals(1, server.getRequestCount());

        server.enqueue(new MockResponse.Builder().addHeader("Content-Type", "text/html").body("<html></html>").build());
        Download.Result page = download.download(server.url("/f.apk").toString(), dest, 0, "", 1, null, NEVER);
        assertFalse(page.ok);
        assertTrue(page.error, page.error.contains("text/html"));

        server.enqueue(response(200, "0123456789ABCDEFGHIJ"));
        Download.Result wrong = fetch(1);
        assertEquals("the download does not match the release checksum", wrong.error);
        assertFalse(dest.exists());
        assertFalse(new File(dest.getPath() + ".part").exists());
    }
}
