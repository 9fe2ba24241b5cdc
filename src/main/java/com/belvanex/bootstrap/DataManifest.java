package com.belvanex.bootstrap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Parses the data manifest. The format is line based, so a torn or hostile
 * line loses one entry instead of sliding into every entry after it.
 * <p>
 * Comment lines carry the listing metadata ({@code version=} and
 * {@code bytes=}, tab separated); entry lines are
 * {@code path<TAB>bytes<TAB>sha256}.
 */
final class DataManifest {

    private DataManifest(String version, long bytes, List<Entry> entries) {
        this.version = version;
        this.bytes = bytes;
        this.entries = entries;
    }

    final String version;
    final long bytes;
    final List<Entry> entries;

    static final class Entry {
        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
        final String path;
        final long size;
        final String sha256;

        /** Joins the base URL and the path, percent-encoding each path segment. */
        String url(String baseUrl) {
            StringBuilder sb = new StringBuilder(baseUrl);
            if (!baseUrl.endsWith("/")) sb.append('/');
            for (String segment : path.split("/")) {
                if (segment.isEmpty()) continue;
                sb.append(encode(segment)).append('/');
            }
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }

        private static String encode(String s) {
            StringBuilder out = new StringBuilder(s.length());
            // Each UTF-8 byte is one character here, so a name outside ASCII is encoded as URLs
            // expect it.
            for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
                char c = (char) (b & 0xFF);
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
                        || c >= '0' && c <= '9' || c == '-' || c == '_'
                        || c == '.' || c == '~') {
                    out.append(c);
                } else {
                    out.append('%').append(String.format("%02X", (int) c & 0xFF));
                }
            }
            return out.toString();
        }
    }

    /**
     * Refuses absolute paths, traversal, backslashes, colons and NUL
     * characters, so a single hostile entry cannot write outside the data
     * root.
     */
    static boolean safePath(String path) {
        // Null, empty and paths over 300 characters are rejected before any segment is inspected.
        if (path == null || path.isEmpty() || path.length() > 300) return false;
        if (path.startsWith("/") || path.startsWith("\\")) return false;
        if (path.indexOf('\\') >= 0 || path.indexOf(':') >= 0 || path.indexOf('\0') >= 0) return false;
        for (String segment : path.split("/")) {
            // An empty segment catches "a//b" and a trailing slash, as well as "." and "..".
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) return false;
        }
        return true;
    }

    static DataManifest parse(String text) {
        if (text == null) throw new IllegalArgumentException("empty data manifest");
        List<Entry> entries = new ArrayList<Entry>();
        String version = "";
        long bytes = 0;
        // Lines are split on LF only; trim removes a CR left by CRLF endings.
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#")) {
                for (String field : line.substring(1).trim().split("\t")) {
                    int equal = field.indexOf('=');
                    // Skips fields with no '=' and fields whose key would be empty.
                    if (equal <= 0) continue;
                    String key = field.substring(0, equal).trim();
                    String value = field.substring(equal + 1).trim();
                    if ("version".equals(key)) version = value;
                    // An unparsable byte count falls back to 0 instead of failing the whole
                    // manifest.
                    if ("bytes".equals(key)) bytes = number(value, 0);
                }
                continue;
            }
            String[] columns = line.split("\t");
            if (columns.length < 3) continue;
            String path = columns[0].trim();
            // The -1 fallback makes an unparsable size fail the size < 0 check below, so that
            // entry is dropped.
            long size = number(columns[1].trim(), -1);
            // Only the length of the hash is checked here. Lowercasing keeps stored hashes in one
            // case.
            String sha = columns[2].trim().toLowerCase(Locale.ROOT);
            if (!safePath(path) || size < 0 || sha.length() != 64) continue;
            entries.add(new Entry(path, size, sha));
        }
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("the data manifest lists no usable file");
        }
        // Sorting by path gives every run the same order, whatever order the lines came in.
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return a.path.compareTo(b.path);
            }
        });
        return new DataManifest(version, bytes, entries);
    }

    private static long number(String text, long fallback) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
