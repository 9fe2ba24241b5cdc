package com.belvanex.bootstrap;

import java.util.Locale;

/**
 * The pure rules behind the self-update, kept free of any Android type. The rest of the updater
 * consults these for each decision rather than re-deriving one inline.
 */
final class UpdateRules {

    private UpdateRules() {}

    /** An update is due only when the release really is newer than the build running now. */
    static boolean needsUpdate(long installedBuild, long latestBuild) {
        return latestBuild > installedBuild;
    }

    /**
     * Only an HTTPS URL on the trusted host that ends in ".apk" may be fetched at all.
     */
    static boolean isTrustedApkUrl(String url, String trustedHost) {
        if (url == null || trustedHost == null) return false;
        final String lower = url.toLowerCase(Locale.ROOT);
        final String scheme = "https://";
        // The check runs on the lowercased URL, so ".APK" passes, but anything after the suffix,
        // such as a query string, fails.
        if (!lower.startsWith(scheme) || !lower.endsWith(".apk")) return false;
        final int pathStart = lower.indexOf('/', scheme.length());
        if (pathStart < 0) return false;
        final String authority = lower.substring(scheme.length(), pathStart);
        return authority.equals(trustedHost.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether a response body is an HTML page rather than a binary file.
     */
    static boolean looksLikeHtml(String body) {
        // Leading whitespace is ignored, so an HTML page that starts with a newline is still
        // caught.
        return body != null && body.trim().startsWith("<");
    }

    /** Whether a Content-Type header names an APK or a generic binary payload. */
    static boolean contentTypeIsApk(String contentType) {
        if (contentType == null) return false;
        final String lower = contentType.toLowerCase(Locale.ROOT);
        // A substring match, so parameters after the type, such as a charset, still pass.
        return lower.contains("android.package-archive")
                || lower.contains("application/octet-stream")
                || lower.contains("application/vnd.android");
    }

    /**
     * Whether retrying may succeed - 5xx, request timeout and throttling are retried, other 4xx
     * would answer the same way again.
     */
    static boolean retryable(int httpStatus) {
        // 3xx and lower are never retried.
        if (httpStatus < 400) return false;
        if (httpStatus == 408 || httpStatus == 429) return true;
        return httpStatus >= 500;
    }

    /** Whether a download finished its whole transfer rather than stopping early. */
    static boolean sameSize(long fetched, long wanted) {
        // An unknown size (0 or less) never counts as complete.
        return wanted > 0 && fetched == wanted;
    }

    /**
     * What is actually wrong with the finished file, as words for the person, or "" when nothing is:
     * <ul>
     *   <li><b>size</b> when the release size is known - a transfer that was cut short;</li>
     *   <li><b>checksum</b> when we have one - a file that does not match the release digest.</li>
     * </ul>
     */
    static String payloadProblem(long fetched, long wanted, String actualSha256,
                                 String expectedSha256) {
        // Size is checked first, so a cut-short transfer is reported as such rather than as a
        // checksum mismatch.
        if (wanted > 0 && fetched != wanted) {
            return "the download is " + fetched + " bytes, the release is " + wanted
                    + " - the transfer was cut short";
        }
        // expectedSha256 must not be null; empty means the release gave no checksum, and the
        // digest check is skipped.
        if (!expectedSha256.isEmpty() && !sameSha256(actualSha256, expectedSha256)) {
            return "the download does not match the release checksum";
        }
        return "";
    }

    /** Whether two digests name the same file; either one missing means no claim can be checked. */
    static boolean sameSha256(String actual, String expected) {
        // Only the expected digest is trimmed; the comparison ignores case, so upper- and
        // lowercase hex both match.
        return actual != null && expected != null && !expected.isEmpty()
                && actual.equalsIgnoreCase(expected.trim());
    }

    /**
     * Whether the downloaded APK is the release we asked for, as either the first problem found
     * (package, then version, then signature) or {@code ""}.
     */
    static String identityProblem(String actualPackage, long actualVersionCode,
                                  String actualSignature, String expectedPackage,
                                  long expectedVersionCode, String expectedSignature) {
        if (expectedPackage == null || !expectedPackage.equals(actualPackage)) {
            return "the download is " + (actualPackage == null ? "not an app" : actualPackage)
                    + ", not " + expectedPackage;
        }
        // 0 marks an APK that could not be read at all: that must never read as "the right download".
        if (isUnknown(actualVersionCode) || actualVersionCode != expectedVersionCode) {
            return "the download is version " + actualVersionCode
                    + ", the release is " + expectedVersionCode;
        }
        // With no expected signature on record, the key check is skipped entirely.
        if (expectedSignature != null && !expectedSignature.isEmpty()
                && (actualSignature == null || !actualSignature.equalsIgnoreCase(expectedSignature))) {
            return "the download is signed by a different key than this app";
        }
        return "";
    }

    /** A version code that could not be read, which must never be trusted. */
    static boolean isUnknown(long versionCode) {
        return versionCode <= 0;
    }

    /**
     * Whether a download may start: the file plus {@code reserve} must fit in {@code freeBytes}.
     * An unknown size (0 or less) is let through, since there is nothing to check it against.
     */
    static boolean storageAllows(long freeBytes, long expectedBytes, long reserve) {
        if (expectedBytes <= 0) return true;
        // With 100 MB free, a 38 MB file and a 50 MB reserve, 62 >= 50 and the download may start.
        return freeBytes - expectedBytes >= reserve;
    }

    /** "38 MB" - what the size check and the progress line print, kept in one formatting. */
    static String megabytes(long bytes) {
        // For example, 39845888 bytes prints "38 MB".
        return String.format(Locale.ROOT, "%.0f MB", bytes / 1048576.0);
    }

    /**
     * A transfer rate for the progress line: "B/s" below a kilobyte, whole "KB/s" below a megabyte,
     * one decimal of "MB/s" below ten megabytes and whole "MB/s" above.
     */
    static String rate(long bytesPerSecond) {
        if (bytesPerSecond <= 0) return "0 KB/s";
        if (bytesPerSecond < 1024) return bytesPerSecond + " B/s";
        if (bytesPerSecond < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.0f KB/s", bytesPerSecond / 1024.0);
        }
        // For example, 2621440 B/s prints "2.5 MB/s"; from 10 MB/s on, the decimal is dropped.
        if (bytesPerSecond < 10 * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f MB/s", bytesPerSecond / 1048576.0);
        }
        return String.format(Locale.ROOT, "%.0f MB/s", bytesPerSecond / 1048576.0);
    }

    /**
     * A span of time as words the way a person reads it: "28s", "2m 40s", "1h 22m", "2d 3h".
     */
    static String duration(long seconds) {
        if (seconds <= 0) return "less than a second";
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m " + (seconds % 60) + "s";
        // From an hour up, leftover seconds are dropped: 4920 gives "1h 22m".
        if (seconds < 86400) return (seconds / 3600) + "h " + (seconds % 3600 / 60) + "m";
        return (seconds / 86400) + "d " + (seconds % 86400 / 3600) + "h";
    }

    /**
     * Smooths the measured rate so the displayed speed reads steadily rather than bouncing with
     * each reporting window. Weighted a quarter toward the new sample. A stall (0) leaves the
     * smoothed value untouched instead of arguing it down to zero mid-transfer.
     */
    static long smoothRate(long previousSmoothed, long sample) {
        if (sample <= 0) return previousSmoothed;
        if (previousSmoothed <= 0) return sample;
        // For example, a previous 400 and a sample of 800 give (1200 + 800) / 4 = 500; integer
        // division drops any remainder.
        return (previousSmoothed * 3 + sample) / 4;
    }

    /** A rate from a byte count and the milliseconds it took; 0 when there is no interval yet. */
    static long perSecond(long bytes, long elapsedMillis) {
        if (elapsedMillis <= 0 || bytes <= 0) return 0;
        // For example, 5000 bytes in 250 ms gives 20000 B/s.
        return bytes * 1000 / elapsedMillis;
    }
}
