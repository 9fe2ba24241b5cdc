/*
 * Computes a file's SHA-256 as lowercase hex by streaming it through a MessageDigest in 64 KiB
 * chunks, so memory use stays flat however large the file is.
 */
package com.belvanex.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** SHA-256 helper. */
final class Hashes {
    private Hashes() {
    }

    /** Hex SHA-256 of a file, streamed. */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) {
                digest.update(b, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte x : digest.digest()) {
            // %02x turns each signed byte into two digits, e.g. -1 becomes ff, giving 64
            // characters in all.
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }
}
