/*
 * Finds where a voice-activity model and a speech-recognition model's four files live on the
 * device, checks that each one exists at its expected byte size, and downloads whatever is
 * missing. Every path is built from a root directory fixed in the constructor. files() builds one
 * list of URL, target and size, which isReady and download both use. download walks that list in
 * order, sending each file through fetch's retry loop, then downloadOnce's resumable HTTP transfer
 * into a ".part" file, then finish's size check and rename, while a single Counter totals progress
 * across all files.
 */
package com.velrivan.reccoon;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads and stores the shared Silero VAD model plus the Parakeet v3 int8 ONNX model.
 * Files live in getExternalFilesDir, falling back to getFilesDir when external storage is unavailable.
 */
public final class ModelRepository {

    private static final String VAD_URL =
            "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/silero_vad.onnx";
    private static final String HF_PARAKEET = "https://huggingface.co/"
            + "csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/main/";

    /**
     * Exact size of the VAD file; isComplete treats any other length as not yet downloaded, and
     * totalBytes adds it to every model's total because files() includes the VAD file for every
     * model.
     */
    private static final long VAD_BYTES = 643_854L;

    public enum Model {
        /**
         * These per-file sizes are the exact lengths checked by isComplete and finish; if a remote
         * file changes, its number here must change too, or the file stays incomplete and finish
         * rejects each download of it.
         */
        PARAKEET_V3("parakeet-v3", "Parakeet v3",
                652_184_281L, 11_845_275L, 6_355_277L, 93_939L);

        /**
         * Subdirectory name under the models root that holds this model's four files.
         */
        public final String dir;
        public final String label;
        final long encoderBytes;
        final long decoderBytes;
        final long joinerBytes;
        final long tokensBytes;

        Model(String dir, String label, long encoder, long decoder, long joiner, long tokens) {
            this.dir = dir;
            this.label = label;
            this.encoderBytes = encoder;
            this.decoderBytes = decoder;
            this.joinerBytes = joiner;
            this.tokensBytes = tokens;
        }

        /**
         * Sum of the four model files plus the shared VAD file, the same total that download
         * computes from files().
         */
        public long totalBytes() {
            return encoderBytes + decoderBytes + joinerBytes + tokensBytes + VAD_BYTES;
        }
    }

    /**
     * Callbacks run on the thread that calls download; onProgress receives the overall byte count,
     * the grand total and the name of the file in progress, which is empty for the first report.
     */
    public interface Listener {
        void onProgress(long downloaded, long total, String fileName);

        default void onComplete() {
        }
    }

    private final File root;

    /**
     * Uses internal storage when getExternalFilesDir returns null; the chosen base stays fixed for
     * the lifetime of this object.
     */
    public ModelRepository(Context context) {
        Context app = context.getApplicationContext();
        File base = app.getExternalFilesDir(null);
        if (base == null) base = app.getFilesDir();
        root = new File(base, "models");
        // Best-effort: copy models left in the legacy com.velrivan.reccoon files directory.
        migrateLegacyModels(base);
    }

    /**
     * Looks for a models directory under a sibling package folder next to this app's own,
     * base/../../com.velrivan.reccoon/files/models, and copies anything the new root lacks; any
     * exception just ends the migration without failing construction.
     */
    private void migrateLegacyModels(File newBase) {
        try {
            File external = newBase.getParentFile(); // .../Android/data/<package>
            File sdcard = external == null ? null : external.getParentFile(); // .../Android/data
            if (sdcard == null) return;
            File legacy = new File(new File(new File(sdcard, "com.velrivan.reccoon"), "files"), "models");
            if (legacy.isDirectory()) copyMissing(legacy, root);
        } catch (Exception ignored) { /* legacy store not accessible — fine */ }
    }

    /**
     * Recursive merge: it descends into directories and copies a file only when no file of that
     * name exists at the destination, so existing downloads are never overwritten. If listing
     * fails or the destination directory cannot be created, that subtree is skipped.
     */
    private static void copyMissing(File src, File dst) {
        File[] kids = src.listFiles();
        if (kids == null) return;
        if (!dst.isDirectory() && !dst.mkdirs()) return;
        for (File k : kids) {
            File d = new File(dst, k.getName());
            if (k.isDirectory()) {
                copyMissing(k, d);
            } else if (!d.exists()) {
                copyFile(k, d);
            }
        }
    }

    private static void copyFile(File src, File dst) {
        // Copies into a ".migrate" sibling, syncs, then renames, so an interrupted copy does not
        // leave a partial file under the final name.
        File tmp = new File(dst.getParentFile(), dst.getName() + ".migrate");
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.getFD().sync();
            tmp.renameTo(dst);
        } catch (Exception ignored) {
            tmp.delete(); // best-effort; partial copy discarded
        }
    }

    public File modelsRoot() {
        return root;
    }

    public File vadModel() {
        return new File(root, "silero_vad.onnx");
    }

    public File modelDir(Model model) {
        return new File(root, model.dir);
    }

    public File encoder(Model model) {
        return new File(modelDir(model), "encoder.int8.onnx");
    }

    public File decoder(Model model) {
        return new File(modelDir(model), "decoder.int8.onnx");
    }

    public File joiner(Model model) {
        return new File(modelDir(model), "joiner.int8.onnx");
    }

    public File tokens(Model model) {
        return new File(modelDir(model), "tokens.txt");
    }

    /**
     * True only when the VAD file and every file from files(model) exist with their expected
     * lengths.
     */
    public boolean isReady(Model model) {
        return isVadReady() && allComplete(files(model));
    }

    public boolean isVadReady() {
        return isComplete(vadModel(), VAD_BYTES);
    }

    /**
     * An expected size of zero or less accepts any existing file; otherwise the length must match
     * exactly, so a truncated or oversized file counts as missing.
     */
    private static boolean isComplete(File file, long expected) {
        return file.isFile() && (expected <= 0 || file.length() == expected);
    }

    private static final class RemoteFile {
        final String url;
        final File target;
        final long expected;

        RemoteFile(String url, File target, long expected) {
            this.url = url;
            this.target = target;
            this.expected = expected;
        }
    }

    /**
     * Fixes the download order: VAD first, then encoder, decoder, joiner and tokens, with each
     * model file name appended to the same base URL.
     */
    private List<RemoteFile> files(Model model) {
        List<RemoteFile> items = new ArrayList<>();
        items.add(new RemoteFile(VAD_URL, vadModel(), VAD_BYTES));
        items.add(new RemoteFile(HF_PARAKEET + "encoder.int8.onnx", encoder(model),
                model.encoderBytes));
        items.add(new RemoteFile(HF_PARAKEET + "decoder.int8.onnx", decoder(model),
                model.decoderBytes));
        items.add(new RemoteFile(HF_PARAKEET + "joiner.int8.onnx", joiner(model),
                model.joinerBytes));
        items.add(new RemoteFile(HF_PARAKEET + "tokens.txt", tokens(model), model.tokensBytes));
        return items;
    }

    private boolean allComplete(List<RemoteFile> items) {
        for (RemoteFile f : items) {
            if (!isComplete(f.target, f.expected)) return false;
        }
        return true;
    }

    public void download(Model model, Listener listener) throws IOException {
        List<RemoteFile> items = files(model);
        // Counts the files already complete so the first report starts from their bytes; for
        // example, if only the VAD file exists, already is 643,854 and total equals the model's
        // totalBytes().
        long already = 0;
        long total = 0;
        for (RemoteFile f : items) {
            total += f.expected;
            if (isComplete(f.target, f.expected)) already += f.expected;
        }

        Counter counter = new Counter(already, total, listener);
        // Immediate feedback before any bytes arrive.
        counter.report("");
        for (RemoteFile f : items) {
            // A file that fails all retries throws out of this loop, so onComplete runs only after
            // every file has succeeded; files finished earlier stay in place for the next call.
            fetch(f.url, f.target, f.expected, counter);
        }
        listener.onComplete();
    }

    /** Reports overall progress: bytes of files complete so far plus bytes of the current file. */
    private static final class Counter {
        private long already;
        private final long total;
        private final Listener listener;
        private long doneInCurrent;
        private String currentName = "";

        Counter(long already, long total, Listener listener) {
            this.already = already;
            this.total = total;
            this.listener = listener;
        }

        /**
         * Records the byte count of the file in progress and reports already plus that count,
         * clamped to total so progress cannot pass the grand total.
         */
        void setCurrent(String name, long done) {
            this.currentName = name;
            this.doneInCurrent = done;
            listener.onProgress(Math.min(already + doneInCurrent, total), total, currentName);
        }

        void report(String name) {
            listener.onProgress(Math.min(already + doneInCurrent, total), total, name);
        }
    }

    /**
     * Downloads with HTTP Range resume into {file}.part, retrying up to MAX_ATTEMPTS times with
     * backoff. A partial file is kept across retries, so an interrupted connection resumes
     * mid-file instead of restarting from zero.
     */
    private static final int MAX_ATTEMPTS = 6;

    private static void fetch(String url, File target, long expected, Counter counter)
            throws IOException {
        if (isComplete(target, expected)) return;
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        File part = new File(parent, target.getName() + ".part");
        IOException last = null;
        // Each attempt resumes from whatever the .part file holds; after MAX_ATTEMPTS failures the
        // last IOException is rethrown.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                downloadOnce(url, target, part, expected, counter);
                // Adds the finished file's size to the completed tally; files that were complete
                // at the start return early above, because download already counted them.
                counter.already += expected;
                return;
            } catch (IOException e) {
                last = e;
                sleepQuietly(attempt); // .part kept -> next attempt resumes via Range
            }
        }
        throw last != null ? last : new IOException("Download failed: " + url);
    }

    private static void downloadOnce(String url, File target, File part, long expected,
                                     Counter counter) throws IOException {
        // The length of the .part file is the resume offset.
        long existing = part.isFile() ? part.length() : 0L;
        // A partial file already at full size is renamed into place without a request; one that is
        // larger than expected cannot be trusted and is deleted.
        if (expected > 0 && existing >= expected) {
            if (existing == expected) {
                finish(part, target, expected);
                return;
            }
            part.delete(); // oversized corrupt partial -> start this file clean
            existing = 0L;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(30_000);
            conn.setReadTimeout(120_000);
            conn.setRequestProperty("User-Agent", "RECCoon/1.0 (Android)");
            // Identity encoding keeps the transferred bytes equal to the file bytes, so Range
            // offsets and the length checks in finish refer to the same numbers.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (existing > 0) conn.setRequestProperty("Range", "bytes=" + existing + "-");
            int code = conn.getResponseCode();
            long done;
            // A 200 response restarts from zero: with done at 0, the stream below opens in
            // truncate mode and drops any stale partial; a 206 response appends after the existing
            // bytes. Any other status counts as a failed attempt.
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0L; // server ignored Range (or fresh download)
            } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                done = existing;
            } else {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long lastTick = 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(part, done > 0)) {
                byte[] buf = new byte[256 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is reported roughly every 200 ms at most, to limit listener calls.
                    if (now - lastTick > 200) {
                        counter.setCurrent(target.getName(), done);
                        lastTick = now;
                    }
                }
                out.getFD().sync(); // flush to storage so a later crash keeps the bytes
                counter.setCurrent(target.getName(), done);
            }
            // finish runs after the streams close, so the rename sees the fully written file.
            finish(part, target, expected);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Rejects a part file whose length differs from the expected size when one is known, then
     * replaces any existing target by deleting it and renaming.
     */
    private static void finish(File part, File target, long expected) throws IOException {
        if (expected > 0 && part.length() != expected) {
            throw new IOException("Incomplete download for " + target.getName()
                    + " (have " + part.length() + " of " + expected + " bytes)");
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("Cannot replace " + target);
        }
        if (!part.renameTo(target)) {
            throw new IOException("Cannot move download into place: " + target);
        }
    }

    private static void sleepQuietly(int attempt) {
        try {
            // The wait doubles from 1 s: attempts 1, 2 and 3 wait 1000, 2000 and 4000 ms, and
            // attempt 4 onward waits 8000 ms, because the shift is capped at 4 and the result at
            // 8000. An interruption restores the interrupt flag and returns early.
            Thread.sleep(Math.min(8_000L, 500L << Math.min(attempt, 4)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
