/*
 * Records player failures as JSON lines in one directory, along with format rows and per-format
 * playback counters kept in a separate stats document. Rows are built on the caller's thread and
 * appended by one daemon writer thread in submission order. recordNow, synchronous recordFormats
 * and the read methods coordinate through the instance monitor or by running on that thread.
 * Identical failures inside a one-minute window collapse into one summary row, tracked in mRepeats
 * and written by flushRepeats. The row file rotates into one previous file, and readAll merges
 * both, sorts by timestamp and folds format rows into the failure rows they describe.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.dortevo.sharedutils.helpers.AppInfoHelpers;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local, diagnostic-only log of player failures, written as line-delimited JSON.
 */
public final class PlayerFailureLog {
    private static final String TAG = "PlayerFailure";
    static final String DIR = "player_failures";
    static final String CURRENT = "failures.jsonl";
    static final String PREVIOUS = "failures.1.jsonl";
    static final String STATS = "stats.json";
    static final String KIND_FORMATS = "formats";
    /**
     * Rotation is checked before each write, so the current file can pass this size by one row
     * before it moves to the previous file.
     */
    static final long MAX_FILE_BYTES = 512 * 1024; // keep up to 1 MB total: current + previous
    /**
     * A failure signature already written within this many milliseconds is counted instead of
     * written; once the window passes, the next flush writes the summary and forgets the
     * signature.
     */
    static final long REPEAT_WINDOW_MS = 60_000;

    /** Wall clock; tests inject their own. */
    interface Clock {
        long now();
    }

    /** Supplies the account number stamped on each row. */
    interface AccountSource {
        int getAccountNumber();
    }

    /** Captures player-owned state when a row is written. */
    interface StateSource {
        @Nullable JSONObject build();
    }

    /**
     * One daemon thread runs every queued task, so rows from record, flush and countPlayback land
     * in the order they were submitted, and the thread does not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PlayerFailureLog");
        t.setDaemon(true);
        return t;
    });
    /**
     * Pending repeat state per failure signature; touched only inside methods synchronized on this
     * instance.
     */
    private final Map<String, Repeat> mRepeats = new HashMap<>();
    private final File mCurrent;
    private final File mPrevious;
    private final File mStats;
    private final String mAppVersion;
    private final int mAppVersionCode;
    private final AccountSource mAccountSource;
    private final Clock mClock;
    /**
     * Set by the first append of this instance, so the file's tail is inspected only once per
     * instance.
     */
    private boolean mIsTailChecked;
    /**
     * Cached stats document, read and changed only on the writer thread; null until getStats first
     * loads or creates it.
     */
    @Nullable private JSONObject mStatsDoc;

    private static @Nullable PlayerFailureLog sInstance;

    /**
     * Lazily creates the process-wide log and keeps only the application context, not the passed
     * one. The account number is looked up on every row through the lambda rather than fixed at
     * creation.
     */
    public static synchronized PlayerFailureLog instance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            String appVersion = AppInfoHelpers.getAppVersionName(app);
            sInstance = new PlayerFailureLog(new File(app.getFilesDir(), DIR), appVersion != null ? appVersion : "unknown",
                    AppInfoHelpers.getAppVersionCode(app),
                    () -> DebuggingData.instance(app).getAccountNumber(), System::currentTimeMillis);
        }

        return sInstance;
    }

    /** Test-only seam: a null dir tears down the singleton so other tests see the real one again. */
    @Nullable
    public static PlayerFailureLog useForTesting(@Nullable File dir) {
        sInstance = dir != null ? new PlayerFailureLog(dir, "test", 1, () -> 1, System::currentTimeMillis) : null;
        return sInstance;
    }

    /**
     * Only builds file handles; no directory or file is created until the first append or stats
     * write.
     */
    PlayerFailureLog(File dir, String appVersion, int appVersionCode, AccountSource accountSource, Clock clock) {
        mCurrent = new File(dir, CURRENT);
        mPrevious = new File(dir, PREVIOUS);
        mStats = new File(dir, STATS);
        mAppVersion = appVersion;
        mAppVersionCode = appVersionCode;
        mAccountSource = accountSource;
        mClock = clock;
    }

    public void record(PlayerFailure failure) {
        // A failure with no positive timestamp gets the clock time of this call, not of the later
        // write.
        long ts = failure.getTs() > 0 ? failure.getTs() : mClock.now();
        JSONObject json = failure.toJson(ts, mAppVersion, mAppVersionCode, mAccountSource.getAccountNumber());
        String signature = failure.getSignature();
        StateSource stateSource = failure.getStateSource();

        // The JSON body is fixed here on the caller's thread, but the player state is built later,
        // on the writer thread, when write runs.
        mExecutor.execute(() -> write(signature, ts, json, stateSource));
    }

    /** Writes this row and flushes pending repeat summaries before it on the caller's thread. */
    public void recordNow(PlayerFailure failure) {
        long ts = failure.getTs() > 0 ? failure.getTs() : mClock.now();
        JSONObject json = failure.toJson(ts, mAppVersion, mAppVersionCode, mAccountSource.getAccountNumber());

        // Holding the instance monitor keeps the writer thread's write, flushRepeats and append
        // out while the pending summaries and this row go out together. The row registers no
        // repeat entry, so a later record of the same signature is written in full.
        synchronized (this) {
            flushRepeats(ts, true);
            addState(json, failure.getStateSource());
            append(json);
        }
    }

    /** Writes pending repeat summaries on the writer thread. */
    public void flush() {
        // Forced, so summaries still inside their window are written too.
        mExecutor.execute(() -> flushRepeats(mClock.now(), true));
    }

    /**
     * Records the format lists the player prepared for a video. Not a {@link PlayerFailure} kind:
     * it marks no failure.
     *
     * @param sync writes on the caller's thread instead of the writer thread
     */
    void recordFormats(String videoId, long sessionStart, JSONObject formats, boolean sync) {
        JSONObject row = new JSONObject();

        try {
            row.put("ts", mClock.now());
            // This kind makes mergeFormats fold the row into earlier rows instead of returning it
            // as a row of its own.
            row.put("kind", KIND_FORMATS);
            row.put("videoId", videoId);
            row.put("sessionStart", sessionStart);
            row.put("formats", formats);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        // With sync the row is appended on the caller's thread under the instance monitor, so it
        // can land before rows still queued on the writer thread.
        if (sync) {
            append(row);
        } else {
            mExecutor.execute(() -> append(row));
        }
    }

    /** The log's clock. */
    long now() {
        return mClock.now();
    }

    /**
     * Cap on distinct video/audio pairs; pairs already present keep counting after it is reached.
     */
    private static final int MAX_STATS_FORMATS = 100;

    /** Convenience overload for the once-per-play path. */
    void countPlayback(@Nullable String videoFormat, @Nullable String audioFormat,
                       String videoOutcome, String audioOutcome, long playedMs) {
        // Each outcome becomes a 1 or 0 count. For example, videoOutcome "failed" and audioOutcome
        // "worked" add one play, videoFailed 1 and audioWorked 1 to the pair.
        countPlayback(videoFormat, audioFormat, 1, playedMs,
                is(videoOutcome, "worked"), is(videoOutcome, "failed"),
                is(audioOutcome, "worked"), is(audioOutcome, "failed"));
    }

    /**
     * Counts a playback span for the exact format pair. A new pair is added only with a positive
     * play count and while the stats file holds fewer than {@link #MAX_STATS_FORMATS} pairs.
     */
    void countPlayback(@Nullable String videoFormat, @Nullable String audioFormat, int plays, long playedMs,
                       int videoWorked, int videoFailed, int audioWorked, int audioFailed) {
        mExecutor.execute(() -> {
            try {
                JSONObject doc = getStats();
                JSONObject formats = doc.getJSONObject("formats");
                // String concatenation turns a null format into the text "null", so video "x" with
                // no audio is keyed "x | null", while the stored fields keep JSON null.
                String key = videoFormat + " | " + audioFormat;
                JSONObject stats = formats.optJSONObject(key);
                if (stats == null) {
                    // An unknown pair with no plays is ignored rather than creating an empty
                    // entry.
                    if (plays <= 0 || formats.length() >= MAX_STATS_FORMATS) return;

                    stats = new JSONObject();
                    stats.put("video", videoFormat == null ? JSONObject.NULL : videoFormat);
                    stats.put("audio", audioFormat == null ? JSONObject.NULL : audioFormat);
                    formats.put(key, stats);
                }
                increment(stats, "plays", plays);
                increment(stats, "playedMs", playedMs);
                increment(stats, "videoWorked", videoWorked);
                increment(stats, "videoFailed", videoFailed);
                increment(stats, "audioWorked", audioWorked);
                increment(stats, "audioFailed", audioFailed);
                // The whole document is rewritten on each count; the cached copy stays the source
                // for the next count.
                writeStats(doc);
            } catch (JSONException e) {
                Log.e(TAG, "Can't count the playback: " + e.getMessage());
            }
        });
    }

    /** The stats file parsed and sorted by plays, most first; falls back to an empty doc. */
    public JSONObject readStats() {
        try {
            // Running on the writer thread orders the read after queued counts and keeps mStatsDoc
            // from being touched by two threads.
            return mExecutor.submit(() -> {
                JSONObject doc = getStats();
                List<JSONObject> rows = new ArrayList<>();
                JSONObject formats = doc.getJSONObject("formats");
                Iterator<String> keys = formats.keys();
                while (keys.hasNext()) {
                    // Each entry is copied by reparsing its text, so callers who change the result
                    // can't alter the cached document.
                    rows.add(new JSONObject(formats.getJSONObject(keys.next()).toString()));
                }
                Collections.sort(rows, (a, b) -> Long.compare(b.optLong("plays"), a.optLong("plays")));
                JSONObject result = new JSONObject();
                result.put("since", doc.optLong("since"));
                result.put("formats", new JSONArray(rows));
                return result;
            }).get();
        } catch (ExecutionException e) {
            // Failures inside the task are rethrown unchecked with the task's own cause.
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Writer-thread only; unreadable counters start fresh so one bad write can't disable counting. */
    private JSONObject getStats() throws JSONException {
        // After the first call the cached document is returned, so the file is read at most once
        // per instance.
        if (mStatsDoc != null) {
            return mStatsDoc;
        }
        if (mStats.exists()) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(mStats), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) text.append(line);
                mStatsDoc = new JSONObject(text.toString());
            } catch (IOException | JSONException e) {
                mStatsDoc = null;
            }
        }
        // A missing file, a parse error or a document without "formats" all give a fresh document
        // whose "since" is now, and the next write replaces the old counters.
        if (mStatsDoc == null || !mStatsDoc.has("formats")) {
            mStatsDoc = new JSONObject();
            mStatsDoc.put("since", mClock.now());
            mStatsDoc.put("formats", new JSONObject());
        }
        return mStatsDoc;
    }

    /** @return 1/0 — the row's occurrence count for one slot outcome in one play. */
    static int is(@Nullable String outcome, String value) {
        return value.equals(outcome) ? 1 : 0;
    }

    private static void increment(JSONObject stats, String field, long by) throws JSONException {
        // A missing field reads as 0, so the first increment stores the amount itself.
        stats.put(field, stats.optLong(field) + by);
    }

    /** Writes to a temp file and renames it over the stats file. */
    private void writeStats(JSONObject doc) {
        File dir = mStats.getParentFile();
        // Proceeds only if the directory exists or could be created; otherwise the write is
        // skipped without a log line.
        if (dir == null || dir.isDirectory() || dir.mkdirs()) {
            File tmp = new File(dir, STATS + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(doc.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e(TAG, "Can't write " + tmp + ": " + e.getMessage());
                return;
            }
            // The old stats file stays untouched until this rename, so a failed temp write leaves
            // the previous counters readable.
            if (!tmp.renameTo(mStats)) {
                Log.e(TAG, "Can't replace " + mStats);
            }
        }
    }

    /** Test/debug read API (oldest first). It flushes pending repeat summaries on the writer thread first. */
    public List<JSONObject> readAll() {
        try {
            // Submitted to the writer thread so queued rows are on disk before reading; the forced
            // flush also makes summaries still inside their window visible.
            return mExecutor.submit(() -> {
                flushRepeats(mClock.now(), true);
                return read();
            }).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private synchronized void write(String signature, long ts, JSONObject json, StateSource stateSource) {
        // Unforced: only signatures whose window has passed are summarised before this row is
        // handled.
        flushRepeats(ts, false);

        // Consecutive identical failures collapse so a stuck loop can't flood the file.
        Repeat repeat = mRepeats.get(signature);
        // Example: a signature first written at t=0 and seen again at 5 s and 10 s reaches count 2
        // here, and the 10 s row replaces the 5 s row as last.
        if (repeat != null) {
            repeat.count++;
            // Keep the newest context, not the first.
            repeat.last = json;
            repeat.lastState = buildState(stateSource);
            return;
        }

        addState(json, stateSource);
        append(json);
        // The repeat window starts at this row's own timestamp.
        mRepeats.put(signature, new Repeat(ts));
    }

    private static void addState(JSONObject row, @Nullable StateSource stateSource) {
        putState(row, buildState(stateSource));
    }

    /**
     * A throwing state source yields no state, so the failure row is still written.
     */
    private static @Nullable JSONObject buildState(@Nullable StateSource stateSource) {
        if (stateSource == null) {
            return null;
        }

        try {
            return stateSource.build();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void putState(JSONObject row, @Nullable JSONObject state) {
        if (state == null) {
            return;
        }

        try {
            row.put("state", state);
        } catch (JSONException e) {
            // Diagnostic context must never block the failure marker itself.
        }
    }

    private synchronized void flushRepeats(long now, boolean force) {
        Iterator<Repeat> iterator = mRepeats.values().iterator();

        while (iterator.hasNext()) {
            Repeat repeat = iterator.next();

            // Windows are measured in the timestamps passed in, which for write are the failure's
            // own timestamps.
            boolean expired = now - repeat.writtenTs >= REPEAT_WINDOW_MS;
            if (!expired && !force) {
                continue;
            }

            // The newest collapsed row is written with repeats set to count minus one, since that
            // row itself stands for one occurrence. In the example under write, a flush at 61 s
            // writes the 10 s row with repeats 1.
            if (repeat.count > 0) {
                try {
                    repeat.last.put("repeats", repeat.count - 1);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }

                putState(repeat.last, repeat.lastState);
                append(repeat.last);
            }

            // Expired entries are dropped, so the next identical failure is written in full. A
            // forced flush inside the window keeps the entry and restarts its window at the
            // summary row's timestamp, so further repeats collapse against that row.
            if (expired) {
                iterator.remove();
            } else if (repeat.count > 0) {
                repeat.writtenTs = repeat.last.optLong("ts", now);
                repeat.count = 0;
                repeat.last = null;
                repeat.lastState = null;
            }
        }
    }

    private synchronized void append(JSONObject json) {
        String line = json.toString();

        Log.e(TAG, line); // local logcat too

        File dir = mCurrent.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Can't create " + dir);
            return;
        }

        if (mCurrent.length() >= MAX_FILE_BYTES) {
            // If deleting the previous file or renaming fails, rows keep going to the oversized
            // current file.
            if ((mPrevious.exists() && !mPrevious.delete()) || !mCurrent.renameTo(mPrevious)) {
                Log.e(TAG, "Can't rotate " + mCurrent);
            }
        }

        // After a rotation the current file does not exist yet; endsWithNewLine treats a missing
        // or empty file as ending with a newline.
        if (!mIsTailChecked) {
            mIsTailChecked = true;
            // Repairs rows a crashed process may have left half-written without dropping its last
            // complete entry: starting our own line is all the file needs.
            if (!endsWithNewLine(mCurrent)) {
                line = "\n" + line;
            }
        }

        try (OutputStream out = new FileOutputStream(mCurrent, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + mCurrent + ": " + e.getMessage());
        }
    }

    private static boolean endsWithNewLine(File file) {
        // File.length returns 0 for a missing file too, so both cases need no separating newline.
        if (file.length() == 0) return true;

        try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
            reader.seek(file.length() - 1);
            return reader.read() == '\n';
        } catch (IOException e) {
            return true; // don't risk a pointless empty line we can't verify
        }
    }

    private synchronized List<JSONObject> read() {
        List<JSONObject> result = new ArrayList<>();
        // The previous file is read first, though the sort below decides the final order.
        readFile(mPrevious, result);
        readFile(mCurrent, result);

        // Oldest first overall, not per file. Formats attach to the rows that precede them, so the
        // merge runs on the sorted list.
        Collections.sort(result, (a, b) -> Long.compare(a.optLong("ts"), b.optLong("ts")));
        return mergeFormats(result);
    }

    /**
     * Attaches each format row to the earlier rows of the same video at or after its session start,
     * overwriting their four format fields. The format row itself is dropped from the result.
     */
    private static List<JSONObject> mergeFormats(List<JSONObject> rows) {
        List<JSONObject> result = new ArrayList<>();

        for (JSONObject row : rows) {
            // Rows without a kind, or of any other kind, pass through unchanged.
            if (!KIND_FORMATS.equals(row.optString("kind"))) {
                result.add(row);
                continue;
            }

            String videoId = row.optString("videoId", null);
            JSONObject formats = row.optJSONObject("formats");
            long sessionStart = row.optLong("sessionStart");

            if (videoId != null && formats != null) {
                // Only rows already in result, which are earlier by timestamp, are matched.
                // Example: with sessionStart 1000 and a format row at ts 5000, rows of that video
                // at 2000 and 4000 receive its formats, while rows at 900 or 6000 are left
                // unchanged. A later matching format row overwrites what an earlier one set.
                for (JSONObject target : result) {
                    if (videoId.equals(target.optString("videoId", null)) && target.optLong("ts") >= sessionStart) {
                        try {
                            JSONObject merged = target.optJSONObject("formats");
                            if (merged == null) {
                                merged = new JSONObject();
                                target.put("formats", merged);
                            }
                            // A field missing from the format row comes back as null from opt, and
                            // putting null removes that key from the target.
                            merged.put("requested", formats.opt("requested"));
                            merged.put("attempted", formats.opt("attempted"));
                            merged.put("final", formats.opt("final"));
                            merged.put("offered", formats.opt("offered"));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }

        return result;
    }

    private static void readFile(File file, List<JSONObject> out) {
        if (!file.exists()) {
            return;
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    out.add(new JSONObject(line));
                } catch (JSONException e) {
                    // Half-written tail after a process death: skip the row, keep the rest.
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't read " + file + ": " + e.getMessage());
        }
    }

    /**
     * Pending repeat for one signature: writtenTs starts its window, and count is the number of
     * occurrences collapsed since the last written row. last and lastState hold the newest of
     * those occurrences and are null when count is 0.
     */
    private static final class Repeat {
        long writtenTs;
        int count;
        JSONObject last;
        JSONObject lastState;

        Repeat(long writtenTs) {
            this.writtenTs = writtenTs;
        }
    }
}
