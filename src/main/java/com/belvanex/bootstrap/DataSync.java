/*
 * Brings the local data root up to date with a manifest, in three steps. loadState reads a journal
 * of paths already verified, and plan uses it to keep files that match by size and hash. run
 * checks free storage, then downloads the remaining entries on worker threads. Both plan and run
 * append each newly verified path to the journal. So that set from loadState should go into plan,
 * and plan's list into run. The workers share a claim counter, byte and file counters and a single
 * slot for the first failure.
 */
package com.belvanex.bootstrap;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads the game data on the device: files that are already complete are
 * kept, the rest is downloaded, and nothing starts when the storage cannot
 * hold it. A journal of verified files lets later runs skip re-hashing them.
 */
final class DataSync {

    /** Kept free after the download. */
    static final long STORAGE_RESERVE = 256L * 1024L * 1024L;

    static final String STATE_DIR = ".belvanex-data";
    static final String STATE_FILE = "state.tsv";

    private final Download downloader;

    DataSync(Download downloader) {
        this.downloader = downloader;
    }

    /**
     * ok and error describe the outcome. downloaded counts files finished in this run, and bytes
     * counts bytes transferred in this run, not bytes present on disk.
     */
    static final class Result {
        final boolean ok;
        final String error;
        final int downloaded;
        final long bytes;

        Result(boolean ok, String error, int downloaded, long bytes) {
            this.ok = ok;
            this.error = error;
            this.downloaded = downloaded;
            this.bytes = bytes;
        }
    }

    interface Progress {
        void onProgress(long bytesDown, long bytesLeft, int filesDone, int filesAll);
    }

    interface Stoppable {
        boolean stopped();
    }

    /**
     * Files that already match the manifest size are re-verified by hash
     * unless the local state already vouches for them.
     */
    static List<DataManifest.Entry> plan(List<DataManifest.Entry> entries, File root, Set<String> verified) {
        List<DataManifest.Entry> todo = new ArrayList<DataManifest.Entry>();
        for (DataManifest.Entry entry : entries) {
            File file = new File(root, entry.path);
            // The size check comes first, so missing or wrong-length files are never hashed. A
            // journal entry only counts while the size still matches, so a truncated file is
            // fetched again even if the journal lists it.
            boolean sizeOk = file.isFile() && file.length() == entry.size;
            if (sizeOk && verified.contains(entry.path)) continue;
            // If the file cannot be read, safeSha256 returns "". The entry is then queued for
            // download instead of the whole plan failing.
            if (sizeOk && entry.sha256.equalsIgnoreCase(safeSha256(file))) {
                // Recording the match lets the next run skip this hash. The same path may be
                // appended more than once, and loadState collapses repeats into a Set.
                appendState(root, entry.path);
                continue;
            }
            todo.add(entry);
        }
        return todo;
    }

    private static String safeSha256(File file) {
        try {
            return Hashes.sha256(file);
        } catch (Exception e) {
            return "";
        }
    }

    static long totalBytes(List<DataManifest.Entry> entries) {
        long total = 0;
        for (DataManifest.Entry entry : entries) total += entry.size;
        return total;
    }

    /**
     * Counts only files whose length equals the manifest size, without hashing them.
     */
    static long presentBytes(List<DataManifest.Entry> entries, File root) {
        long total = 0;
        for (DataManifest.Entry entry : entries) {
            File file = new File(root, entry.path);
            if (file.isFile() && file.length() == entry.size) total += entry.size;
        }
        return total;
    }

    static File stateFile(File root) {
        return new File(new File(root, STATE_DIR), STATE_FILE);
    }

    static Set<String> loadState(File root) {
        Set<String> verified = new HashSet<String>();
        File file = stateFile(root);
        // With no journal the set is empty, so plan hashes every file whose size matches.
        if (!file.isFile()) return verified;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                String path = line.trim();
                if (!path.isEmpty()) verified.add(path);
            }
        } catch (Exception ignored) {
        } finally {
            // On a read error the paths read before it are still returned.
            close(reader);
        }
        return verified;
    }

    private static void appendState(File root, String path) {
        File file = stateFile(root);
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        OutputStreamWriter writer = null;
        try {
            // Opened in append mode, with one path per line, which is the format loadState reads
            // back line by line.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(path);
            writer.write('\n');
        } catch (Exception ignored) {
            // The state is a hint; losing a line only costs a re-hash later.
        } finally {
            close(writer);
        }
    }

    static boolean storageAllows(long usableBytes, long needed) {
        // A non-positive value is treated as unknown. Otherwise, with 1024 MiB usable, needing 700
        // MiB passes (700 + 256 = 956), while needing 800 MiB fails (1056 > 1024).
        if (usableBytes <= 0) return true; // cannot measure: do not block.
        return usableBytes >= needed + STORAGE_RESERVE;
    }

    /** Downloads the files on one to six worker threads. */
    Result run(
            final File root,
            final List<DataManifest.Entry> todo,
            final String baseUrl,
            final int parallelism,
            final Progress progress,
            final Stoppable stop) {
        // An empty plan succeeds without checking storage or starting threads.
        if (todo.isEmpty()) return new Result(true, "", 0, 0);
        long needed = totalBytes(todo);
        // Only the bytes still to download are weighed, not the whole manifest.
        if (!storageAllows(root.getUsableSpace(), needed)) {
            return new Result(false, "not enough free storage for " + UpdateRules.megabytes(needed), 0, 0);
        }

        final AtomicInteger next = new AtomicInteger(0);
        final AtomicInteger doneFiles = new AtomicInteger(0);
        final AtomicLong doneBytes = new AtomicLong(0);
        final AtomicLong transferred = new AtomicLong(0);
        // Holds the first failure only. Writes happen under its lock, and the loop reads it
        // without the lock as an early exit.
        final String[] problem = new String[1];

        // Clamps the thread count to 1..6; for example, 0 gives 1 thread and 10 gives 6.
        int threads = Math.max(1, Math.min(6, parallelism));
        Thread[] workers = new Thread[threads];
        for (int i = 0; i < threads; i++) {
            workers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stop.stopped()) {
                        if (problem[0] != null) return;
                        // getAndIncrement hands each index to exactly one worker, and a worker
                        // stops once the index passes the end of the list.
                        int index = next.getAndIncrement();
                        if (index >= todo.size()) return;
                        DataManifest.Entry entry = todo.get(index);
                        File file = new File(root, entry.path);
                        // Each file gets its own lastSeen, which turns the downloader's running
                        // per-file count into increments for the shared totals. A count lower than
                        // the previous one adds nothing.
                        final AtomicLong lastSeen = new AtomicLong(0);
                        Download.Result result = downloader.downloadData(
                                entry.url(baseUrl),
                                file,
                                entry.size,
                                entry.sha256,
                                5,
                                new Download.Progress() {
                                    @Override
                                    public void onProgress(long fileBytes, long fileTotal, long speedBytesPerSecond) {
                                        long previous = lastSeen.getAndSet(fileBytes);
                                        long delta = fileBytes - previous;
                                        if (delta > 0) {
                                            doneBytes.addAndGet(delta);
                                            transferred.addAndGet(delta);
                                        }
                                        if (progress != null) {
                                            long down = doneBytes.get();
                                            progress.onProgress(
                                                    down,
                                                    needed - down,
                                                    doneFiles.get(),
                                                    todo.size());
                                        }
                                    }
                                },
                                new Download.Stoppable() {
                                    @Override
                                    public boolean stopped() {
                                        return stop.stopped();
                                    }
                                });
                        if (!result.ok) {
                            // A cancelled download ends this worker without recording a problem;
                            // the stop check after joining reports the cancellation.
                            if ("cancelled".equals(result.error)) return;
                            synchronized (problem) {
                                // Only the first error is kept. Other workers see it before
                                // claiming their next file and return, but downloads already under
                                // way run to their end.
                                if (problem[0] == null) problem[0] = entry.path + ": " + result.error;
                            }
                            return;
                        }
                        // The path is journaled only after downloadData reports success, so a
                        // failed or cancelled file is planned again next time.
                        appendState(root, entry.path);
                        doneFiles.incrementAndGet();
                        if (progress != null) {
                            long down = doneBytes.get();
                            progress.onProgress(down, needed - down, doneFiles.get(), todo.size());
                        }
                    }
                }
            }, "datasync-" + i);
            workers[i].start();
        }
        for (Thread worker : workers) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Cancellation is reported ahead of a recorded problem.
        if (stop.stopped()) return new Result(false, "cancelled", doneFiles.get(), transferred.get());
        if (problem[0] != null) return new Result(false, problem[0], doneFiles.get(), transferred.get());
        return new Result(true, "", doneFiles.get(), transferred.get());
    }

    private static void close(Closeable closeable) {
        // Null is allowed because the reader or writer may never have been opened, and close
        // errors are dropped.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
