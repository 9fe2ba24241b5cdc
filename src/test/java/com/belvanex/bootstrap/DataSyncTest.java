package com.belvanex.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mockwebserver3.MockWebServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DataManifest.Entry write(String path, String content) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return new DataManifest.Entry(path, content.length(), Hashes.sha256(file));
    }

    @Test
    public void planHashesOnceThenTrustsTheJournalWhileTheSizeHolds() throws Exception {
        File root = tmp.getRoot();
        DataManifest.Entry good = write("d/good.bin", "good");
        DataManifest.Entry missing = new DataManifest.Entry("missing.bin", 3, ManifestsTest.SHA);
        List<DataManifest.Entry> entries = Arrays.asList(good, missing);

        assertEquals(Collections.singletonList(missing), DataSync.plan(entries, root, DataSync.loadState(root)));
        assertEquals(Collections.singleton("d/good.bin"), DataSync.loadState(root));

        // Same size, other bytes: the journal spares the hash.
        write("d/good.bin", "evil");
        assertEquals(Collections.singletonList(missing), DataSync.plan(entries, root, DataSync.loadState(root)));
        // Another size is fetched again, journal or not.
        write("d/good.bin", "longer");
        assertEquals(entries, DataSync.plan(entries, root, DataSync.loadState(root)));
    }

    @Test
    public void runStopsAtTheFirstError() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        server.enqueue(DownloadTest.response(404, ""));
        List<DataManifest.Entry> todo = Arrays.asList(
                new DataManifest.Entry("a.bin", 1, ManifestsTest.SHA),
                new DataManifest.Entry("b.bin", 1, ManifestsTest.SHA));
        DataSync.Stoppable never = new DataSync.Stoppable() {
            @Override
            public boolean stopped() {
                return false;
            }
        };
        DataSync.Result result = new DataSync(new Download("test/1"))
                .run(tmp.getRoot(), todo, server.url("/data/").toString(), 1, null, never);
        server.close();
        assertFalse(result.ok);
        assertEquals("a.bin: the update file is no longer on the server (404)", result.error);
        assertEquals(0, result.downloaded);
        assertEquals(1, server.getRequestCount());
    }
}
