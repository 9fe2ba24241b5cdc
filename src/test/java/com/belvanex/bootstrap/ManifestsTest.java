package com.belvanex.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ManifestsTest {

    static final String SHA = "ab01ab01ab01ab01ab01ab01ab01ab01ab01ab01ab01ab01ab01ab01ab01ab01";

    @Test
    public void dataManifestKeepsOnlyUsableEntriesInOrder() {
        DataManifest m = DataManifest.parse("# version=7\tbytes=30\r\n"
                + "z/b.dat\t20\t" + SHA.toUpperCase() + "\n"
                + "a.dat\t10\t" + SHA + "\n"
                + "../up.dat\t1\t" + SHA + "\n"
                + "/abs.dat\t1\t" + SHA + "\n"
                + "c:d.dat\t1\t" + SHA + "\n"
                + "x//y.dat\t1\t" + SHA + "\n"
                + "size.dat\tten\t" + SHA + "\n"
                + "neg.dat\t-1\t" + SHA + "\n"
                + "hash.dat\t1\tab01\n"
                + "short.dat\t1\n");
        assertEquals("7", m.version);
        assertEquals(30, m.bytes);
        assertEquals(2, m.entries.size());
        assertEquals("a.dat", m.entries.get(0).path);
        assertEquals("z/b.dat", m.entries.get(1).path);
        assertEquals(SHA, m.entries.get(1).sha256);
        try {
            DataManifest.parse("# version=1\n../x\t1\t" + SHA + "\n");
            fail("no usable entry");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void entryUrlEncodesEachSegment() {
        DataManifest.Entry entry = new DataManifest.Entry("maps/new map+1/caf\u00e9~.bin", 1, SHA);
        assertEquals("https://h/data/maps/new%20map%2B1/caf%C3%A9~.bin", entry.url("https://h/data"));
        assertEquals("https://h/data/maps/new%20map%2B1/caf%C3%A9~.bin", entry.url("https://h/data/"));
    }

    static String update(String url, long size, String sha) {
        return "{\"versionCode\":10045,\"url\":\"" + url + "\",\"size\":" + size + ",\"sha256\":\"" + sha + "\"}";
    }

    @Test
    public void updateManifestRefusesWhatItCannotTrust() {
        UpdateManifest m = UpdateManifest.parse(update("https://h:8443/a.apk", 5, SHA.toUpperCase()), "h:8443");
        assertNotNull(m);
        assertEquals(10045, m.versionCode);
        assertEquals("10045", m.versionName);
        assertEquals(SHA, m.sha256);
        assertNull(UpdateManifest.parse(update("https://evil:8443/a.apk", 5, SHA), "h:8443"));
        assertNull(UpdateManifest.parse(update("http://h:8443/a.apk", 5, SHA), "h:8443"));
        assertNull(UpdateManifest.parse(update("https://h:8443/a.apk?x", 5, SHA), "h:8443"));
        assertNull(UpdateManifest.parse("<html>" + update("https://h:8443/a.apk", 5, SHA), "h:8443"));
        assertNull(UpdateManifest.parse(update("https://h:8443/a.apk", 5, "ab01"), "h:8443"));
        assertNull(UpdateManifest.parse(update("https://h:8443/a.apk", 5, SHA.replace('a', 'g')), "h:8443"));
    }
}
