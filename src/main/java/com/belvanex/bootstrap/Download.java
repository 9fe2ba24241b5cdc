package com.belvanex.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Resumable, verified HTTP download.
 *
 * <p>A transfer that breaks off picks up where it left off via an HTTP Range
 * request against the `.part` file, up to the given number of attempts. A
 * finished file that fails verification (wrong size or wrong SHA-256) is
 * deleted, never handed out.
 */
final class Download {

    /** Progress callback, throttled to at most one call per 300 ms. */
    interface Progress {
        /** Called from the download thread; post to the UI thread yourself. */
        void onProgress(long doneBytes, long totalBytes, long bytesPerSecond);
    }

    /** Whether the download should give up. */
    interface Stoppable {
        boolean stopped();
    }

    /**
     * Outcome of a transfer: on success file is the verified dest and error is empty; on failure
     * file is null.
     */
    static final class Result {
        final boolean ok;
        final String error;
        final File file;

        Result(boolean ok, String error, File file) {
            this.ok = ok;
            this.error = error;
            this.file = file;
        }

        static Result failed(String error) {
            return new Result(false, error, null);
        }
    }

    private final String userAgent;

    Download(String userAgent) {
        this.userAgent = userAgent;
    }

    /** Bounded exponential backoff for attempt N. */
    static long backoffMs(int attempt) {
        switch (attempt) {
            case 0: return 0;
            case 1: return 1_000;
            case 2: return 2_000;
            case 3: return 4_000;
            case 4: return 8_000;
            case 5: return 15_000;
            default: return 30_000;
        }
    }

    /**
     * Backoff plus up to 25 % random jitter, so that retries from many clients
     * do not line up.
     */
    static long backoffJitterMs(int attempt, Random random) {
        long base = backoffMs(attempt);
        // Attempt 0 and a null Random get no jitter.
        if (base <= 0 || random == null) return base;
        // Adds up to a quarter of the base: attempt 4 waits from 8,000 to just under 10,000 ms.
        return base + (long) (random.nextDouble() * (base / 4.0));
    }

    /**
     * A Retry-After value (delta-seconds or an HTTP date) in milliseconds,
     * clamped to two minutes. Unparseable, null, or past dates yield 0.
     */
    static long retryAfterMs(String header, long nowMs) {
        if (header == null) return 0;
        String value = header.trim();
        if (value.isEmpty()) return 0;
        long clamp = 120_000L;
        try {
            long seconds = Long.parseLong(value);
            // "90" gives 90,000 ms, "300" is clamped to 120,000 and a negative count becomes 0.
            return Math.max(0, Math.min(clamp, seconds * 1_000L));
        } catch (NumberFormatException ignored) {
            // Not delta-seconds; try it as an HTTP date.
        }
        try {
            // Locale.US keeps day and month names in English whatever the device locale.
            SimpleDateFormat format = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            long target = format.parse(value).getTime();
            return Math.max(0, Math.min(clamp, target - nowMs));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** Download and verify the APK. Blocks the calling thread. */
    Result download(String url, File dest, long expectedSize, String expectedSha256,
                    int maxAttempts, Progress progress, Stoppable stoppable) {
        return transfer(url, dest, expectedSize, expectedSha256, maxAttempts,
                progress, stoppable, true);
    }

    /** A non-APK download: size and SHA-256 only. */
    Result downloadData(String url, File dest, long expectedSize, String expectedSha256,
                        int maxAttempts, Progress progress, Stoppable stoppable) {
        return transfer(url, dest, expectedSize, expectedSha256, maxAttempts,
                progress, stoppable, false);
    }

    private Result transfer(String url, File dest, long expectedSize, String expectedSha256,
                            int maxAttempts, Progress progress, Stoppable stoppable,
                            boolean requireApk) {
        // The part file sits next to dest with a ".part" suffix; UpdateFiles.clear deletes the
        // same name.
        File part = new File(dest.getPath() + ".part");
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Random jitter = new Random();

        String lastError = "download failed";
        // At least one attempt runs, even when maxAttempts is zero or negative.
        for (int attempt = 0; attempt < Math.max(1, maxAttempts); attempt++) {
            if (stoppable.stopped()) return Result.failed("cancelled");
            // Attempt 0 starts at once; later attempts wait per backoffJitterMs.
            long wait = backoffJitterMs(attempt, jitter);
            if (wait > 0 && !sleep(wait, stoppable)) return Result.failed("cancelled");

            long have = part.isFile() ? part.length() : 0;
            // A part longer than the expected size cannot be a prefix of it, so it is dropped.
            if (expectedSize > 0 && have > expectedSize) {
                part.delete();
                have = 0;
            }
            // A `.part` that is already the whole file still needs verifying,
            // not re-fetching.
            if (expectedSize > 0 && have == expectedSize) {
                Result done = finish(part, dest, expectedSize, expectedSha256);
                if (done.ok) return done;
                part.delete();
                have = 0;
            }

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Never trust a cached answer for bytes we depend on.
                connection.setRequestProperty("Cache-Control", "no-cache");
                if (have > 0) {
                    connection.setRequestProperty("Range", "bytes=" + have + "-");
                }

                int status = connection.getResponseCode();
                if (status == 416 && have > 0) {
                    // The server has nothing past our offset. Throw the partial
                    // away and start over on the next attempt.
                    part.delete();
                    lastError = "the server has nothing past the part already saved; starting over";
                    continue;
                }
                if (status == 404 || status == 410) {
                    return Result.failed("the update file is no longer on the server (" + status + ")");
                }
                if (status == 429 || status == 503) {
                    // Rate limited or draining: wait out the server's own
                    // Retry-After, if any, before the next attempt.
                    long retryAfter = retryAfterMs(
                            connection.getHeaderField("Retry-After"),
                            System.currentTimeMillis());
                    lastError = "the server is busy (" + status + ")";
                    if (retryAfter > 0 && !sleep(retryAfter, stoppable)) {
                        return Result.failed("cancelled");
                    }
                    // The backoff at the top of the loop still runs before the next attempt, on
                    // top of any Retry-After wait.
                    continue;
                }
                if (status >= 400) {
                    // Retryable codes fall through to the next check and are retried there.
                    if (!UpdateRules.retryable(status)) {
                        return Result.failed("the server refused the download (" + status + ")");
                    }
                }
                if (status != 200 && status != 206) {
                    lastError = "unexpected server answer " + status;
                    continue;
                }
                // An HTML error page must not be saved as the APK.
                if (requireApk && !UpdateRules.contentTypeIsApk(connection.getContentType())
                        && connection.getContentType() != null) {
                    return Result.failed("the server sent " + connection.getContentType()
                            + " instead of the APK");
                }
                boolean resumed = (status == 206) && have > 0;
                // A 200 reply to a Range request carries the whole body, so the offset resets and
                // the stream below opens without append, truncating the old part.
                if (!resumed) have = 0; // full body (server ignored the Range)

                // A missing Content-Length (-1) counts as 0, so total is then just the bytes
                // already held.
                long total = expectedSize > 0 ? expectedSize
                        : have + Math.max(0, connection.getContentLengthLong());
                long start = System.currentTimeMillis();
                long lastTick = 0;
                byte[] buffer = new byte[64 * 1024];
                byte[] head = new byte[256];
                int headFilled = 0;
                long done = have;

                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(part, resumed)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        // Cancelling leaves the part file in place, so a later call can resume
                        // from it.
                        if (stoppable.stopped()) return Result.failed("cancelled");
                        // Only the first 256 bytes of the body are checked for HTML; later chunks
                        // skip the check.
                        if (headFilled < head.length) {
                            int copy = Math.min(read, head.length - headFilled);
                            System.arraycopy(buffer, 0, head, headFilled, copy);
                            headFilled += copy;
                            if (requireApk && UpdateRules.looksLikeHtml(
                                    new String(head, 0, headFilled, "UTF-8"))) {
                                return Result.failed("the server answered with a web page instead of the update");
                            }
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        long now = System.currentTimeMillis();
                        if (progress != null && now - lastTick >= 300) {
                            // Elapsed time counts whole seconds with a floor of 1, so at 3,500 ms
                            // the bytes fetched in this attempt are divided by 3, and in the first
                            // second the rate equals the bytes read.
                            long bps = (done - have) / Math.max(1, (now - start) / 1000);
                            progress.onProgress(done, total, bps);
                            lastTick = now;
                        }
                    }
                    out.flush();
                    // Forces the bytes to disk before the hash and rename, so a verified file does
                    // not rest on unwritten buffers.
                    out.getFD().sync();
                }
                // Final report with rate 0, sent even when the transfer ended early.
                if (progress != null) progress.onProgress(done, total, 0);

                if (expectedSize > 0 && done < expectedSize) {
                    lastError = "the transfer ended early (" + done + " of " + expectedSize + " bytes)";
                    continue; // resume on the next attempt
                }
                Result result = finish(part, dest, expectedSize, expectedSha256);
                if (result.ok) return result;
                // The file is structurally complete but wrong. Never resume it.
                lastError = result.error;
                part.delete();
            } catch (IOException e) {
                // An IOException without a message falls back to its toString, so the error is
                // never null.
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return Result.failed(lastError);
    }

    private Result finish(File part, File dest, long expectedSize, String expectedSha256) {
        try {
            String sha = Hashes.sha256(part);
            String error = UpdateRules.payloadProblem(part.length(), expectedSize, sha, expectedSha256);
            // payloadProblem returns an empty string when size and hash both match.
            if (!error.isEmpty()) return Result.failed(error);
            // The old file is removed first so the rename never has to replace an existing target.
            if (dest.exists() && !dest.delete()) {
                throw new IOException("cannot replace " + dest.getName());
            }
            if (!part.renameTo(dest)) {
                throw new IOException("cannot move the finished file into place");
            }
            return new Result(true, "", dest);
        } catch (Exception e) {
            return Result.failed(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private static boolean sleep(long ms, Stoppable stoppable) {
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            if (stoppable.stopped()) return false;
            // Sleeps in steps of at most 250 ms so a stop is noticed within about that long.
            long step = Math.min(250, Math.max(1, deadline - System.currentTimeMillis()));
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and treats the interrupt as a cancel.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !stoppable.stopped();
    }
}
