/*
 * Appends VideoStart records as JSON lines to a file, attaches later reports to them, trims the
 * file and reads the newest records back. Every file access goes through one daemon single-thread
 * executor, so tasks run in the order they were submitted and never overlap. record, addFrames and
 * addPlay return at once, while readAll blocks until its result is ready. mLines caches the count
 * of non-blank lines, and append uses it to decide when to cut the file back through rewrite.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;
import android.util.Log;

import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps recent {@link VideoStart} records as JSON lines in {@value #FILE} under the
 * {@code player_failures} folder. All file access runs on one background thread.
 * <p>
 * Once the file grows past {@value #MAX_LINES} lines it is cut back to the newest
 * {@value #MAX_STARTS}; {@link #readAll()} returns at most {@value #MAX_STARTS} starts as well.
 */
public final class VideoStartLog {
    private static final String TAG = "VideoStart";

    static final String FILE = "video_starts.jsonl";
    static final int MAX_STARTS = 100;
    /**
     * Trimming starts only above MAX_LINES and cuts back to MAX_STARTS, so the file is rewritten
     * about once every 21 appends instead of on every one. At 121 lines it drops to 100, and the
     * next trim comes at 121 again.
     */
    static final int MAX_LINES = 120;

    private static VideoStartLog sInstance;

    private final File mFile;
    private final PlayerFailureLog.AccountSource mAccountSource;
    /**
     * A daemon thread does not keep the JVM from exiting, so writes still queued at exit are lost.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VideoStartLog");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Touched only on the executor thread, so it needs no lock.
     */
    private int mLines = -1; // counted lazily on the executor thread

    VideoStartLog(File root, PlayerFailureLog.AccountSource accountSource) {
        mFile = new File(root, FILE);
        mAccountSource = accountSource;
    }

    VideoStartLog(File root) {
        // Supplies a fixed account number of 1.
        this(root, () -> 1);
    }

    /**
     * Lazily builds one shared instance from the application context, so the singleton never holds
     * a shorter-lived context. The account supplier is asked again on every record call.
     */
    public static synchronized VideoStartLog instance(Context context) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            sInstance = new VideoStartLog(
                    new File(appContext.getFilesDir(), "player_failures"),
                    () -> DebuggingData.instance(appContext).getAccountNumber()
            );
        }
        return sInstance;
    }

    /**
     * Points the shared instance at a folder of its own - pass {@code null} to reset.
     */
    public static VideoStartLog useForTesting(File root) {
        sInstance = root != null ? new VideoStartLog(root) : null;
        return sInstance;
    }

    /** Async write. A write failure is written to the log, not to the user. */
    public void record(VideoStart start) {
        // The JSON and its string are built on the caller's thread, so the line reflects the start
        // as it is at this moment. Only the file write is deferred.
        JSONObject json = start.toJson();
        try {
            json.put("account", mAccountSource.getAccountNumber());
        } catch (JSONException e) {
            // unreachable - an int value under a fixed key
            throw new IllegalStateException(e);
        }
        String line = json.toString();
        mExecutor.execute(() -> append(line));
    }

    /**
     * Attaches a {@code frames} report to the recorded start with the same {@code ts}.
     */
    public void addFrames(long ts, JSONObject frames) {
        // Runs after any record call queued earlier, so that start is already in the file when the
        // search runs. If no line has this ts, the report is dropped.
        mExecutor.execute(() -> put(ts, "frames", frames));
    }

    /**
     * Attaches a {@code play} report to the recorded start with the same {@code ts}.
     */
    public void addPlay(long ts, JSONObject play) {
        mExecutor.execute(() -> put(ts, "play", play));
    }

    /** The newest starts, oldest first. Reads the file on the background thread. */
    public List<JSONObject> readAll() {
        try {
            // Blocks until every task queued before it has run, so earlier records are included in
            // the result.
            return mExecutor.submit(this::read).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    // Runs on the executor thread - so the file is not used by two threads at once.
    private void append(String line) {
        // Runs on the first append only. After that, every write ends its own line with a line
        // break. The extra leading break leaves an empty line, which readLines skips.
        if (mLines < 0) {
            mLines = readLines().size();
            // a line cut off without its "\n" (e.g. a killed process) would otherwise merge with this one
            if (isTailCut()) {
                line = "\n" + line;
            }
        }

        File folder = mFile.getParentFile();
        // If the folder can't be created, the line is dropped and mLines stays unchanged.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(mFile, true)) {
            fos.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            mLines++;
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + mFile + ": " + e.getMessage());
            return;
        }

        // If rewrite fails, mLines stays above MAX_LINES, so every later append retries the trim.
        if (mLines > MAX_LINES) {
            List<String> lines = readLines();
            rewrite(lines.subList(Math.max(0, lines.size() - MAX_STARTS), lines.size()));
        }
    }

    /**
     * Rewrites the whole file for a single change. optLong reads a missing ts as 0. When several
     * lines share a ts, only the newest one gets the report.
     */
    private void put(long ts, String key, JSONObject report) {
        List<String> lines = readLines();
        // search from the newest line
        for (int i = lines.size() - 1; i >= 0; --i) {
            try {
                JSONObject json = new JSONObject(lines.get(i));
                if (json.optLong("ts") == ts) {
                    json.put(key, report);
                    lines.set(i, json.toString());
                    rewrite(lines);
                    return;
                }
            } catch (JSONException ignored) {
                // a broken line is no match for the ts
            }
        }
    }

    // Whether the last byte of a non-empty file is not a line break.
    private boolean isTailCut() {
        // A missing or empty file has no tail to cut. An IOException is treated the same way.
        if (!mFile.exists() || mFile.length() == 0) {
            return false;
        }
        try (RandomAccessFile file = new RandomAccessFile(mFile, "r")) {
            file.seek(file.length() - 1);
            return file.read() != '\n';
        } catch (IOException e) {
            return false;
        }
    }

    private List<JSONObject> read() {
        List<String> lines = readLines();
        List<JSONObject> starts = new ArrayList<>();
        // Takes the last MAX_STARTS lines before parsing, so skipping broken lines can return
        // fewer than MAX_STARTS objects.
        for (String line : lines.subList(Math.max(0, lines.size() - MAX_STARTS), lines.size())) {
            try {
                starts.add(new JSONObject(line));
            } catch (JSONException ignored) {
                // broken lines are skipped
            }
        }
        return starts;
    }

    private List<String> readLines() {
        List<String> lines = new ArrayList<>();
        if (!mFile.exists()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(mFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Skipping blank lines means every count and index in this class refers to
                // non-blank lines only. On a read error, the lines read so far are returned.
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't read " + mFile + ": " + e.getMessage());
        }
        return lines;
    }

    private void rewrite(List<String> lines) {
        // Writes to a side file first and swaps it in with renameTo, so a failed write leaves the
        // old file whole. mLines is updated only when the swap succeeds.
        File temp = new File(mFile.getParentFile(), FILE + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(temp)) {
            for (String line : lines) {
                fos.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + temp + ": " + e.getMessage());
            return;
        }

        if (temp.renameTo(mFile)) {
            mLines = lines.size();
        } else {
            Log.e(TAG, "Can't replace " + mFile);
        }
    }
}
