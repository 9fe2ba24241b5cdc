/*
 * Pins the update rules at their edges: which download identities are refused and with what
 * message, the free-space checks, the rate and duration text, and which HTTP statuses count as
 * retryable.
 */
package com.belvanex.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateRulesTest {

    @Test
    public void rulesHoldAtTheirBoundaries() {
        assertEquals("the download is other, not app",
                UpdateRules.identityProblem("other", 1, "x", "app", 2, "y"));
        assertEquals("the download is not an app, not app",
                UpdateRules.identityProblem(null, 2, "y", "app", 2, "y"));
        assertEquals("the download is version 1, the release is 2",
                UpdateRules.identityProblem("app", 1, "x", "app", 2, "y"));
        // The versions are equal here yet still fail, so a version of 0 is refused even when both
        // sides agree.
        assertEquals("the download is version 0, the release is 0",
                UpdateRules.identityProblem("app", 0, "y", "app", 0, "y"));
        assertEquals("the download is signed by a different key than this app",
                UpdateRules.identityProblem("app", 2, "x", "app", 2, "y"));
        // An empty result means no problem; the key comparison ignores case, and a null on one
        // side matches an empty string on the other.
        assertEquals("", UpdateRules.identityProblem("app", 2, "AB", "app", 2, "ab"));
        assertEquals("", UpdateRules.identityProblem("app", 2, null, "app", 2, ""));

        long mb = 1024 * 1024;
        // The limit is inclusive: 50 MB plus 50 MB fits in 100 MB, one byte more does not, and a
        // first and second argument of 0 pass.
        assertTrue(UpdateRules.storageAllows(100 * mb, 50 * mb, 50 * mb));
        assertFalse(UpdateRules.storageAllows(100 * mb, 50 * mb + 1, 50 * mb));
        assertTrue(UpdateRules.storageAllows(0, 0, 50 * mb));
        // DataSync adds its own STORAGE_RESERVE to the size: exactly enough passes, one byte less
        // fails, and a first argument of 0 passes.
        assertTrue(DataSync.storageAllows(mb + DataSync.STORAGE_RESERVE, mb));
        assertFalse(DataSync.storageAllows(mb + DataSync.STORAGE_RESERVE - 1, mb));
        assertTrue(DataSync.storageAllows(0, mb));

        // Zero prints in KB, values under 1024 in bytes, KB as whole numbers, MB with one decimal
        // below 10 and whole from 10 up.
        assertEquals("0 KB/s", UpdateRules.rate(0));
        assertEquals("1023 B/s", UpdateRules.rate(1023));
        assertEquals("1 KB/s", UpdateRules.rate(1024));
        assertEquals("1.0 MB/s", UpdateRules.rate(mb));
        assertEquals("10 MB/s", UpdateRules.rate(10 * mb));
        // Each duration shows only its two largest units, from seconds up to days.
        assertEquals("less than a second", UpdateRules.duration(0));
        assertEquals("59s", UpdateRules.duration(59));
        assertEquals("1m 0s", UpdateRules.duration(60));
        assertEquals("1h 0m", UpdateRules.duration(3600));
        assertEquals("1d 0h", UpdateRules.duration(86400));

        // 399 and 404 are final, while 408, 429 and 500 are worth retrying.
        assertFalse(UpdateRules.retryable(399));
        assertFalse(UpdateRules.retryable(404));
        assertTrue(UpdateRules.retryable(408));
        assertTrue(UpdateRules.retryable(429));
        assertTrue(UpdateRules.retryable(500));
    }
}
