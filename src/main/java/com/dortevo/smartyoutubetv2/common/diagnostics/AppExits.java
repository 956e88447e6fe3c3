/*
 * Turns the app's past process exits and uncaught crashes into PlayerFailure records, since a
 * dying process can't report itself. recordCrash runs in the crash handler and records the failure
 * at once. recordNew runs on a later start and asks ActivityManager for recent exits of the
 * package. It keeps only exits newer than a stored timestamp, drops ordinary, reclaimed and
 * duplicate sandboxed-process exits, and records the rest with their details. For an ANR it adds
 * the main thread's dump and, when it can be found, the dump of the thread holding the lock that
 * main waits for. It then moves the stored timestamp forward so each exit is handled once.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-level facts that can't be collected in the dying process: the last exit reasons
 * of our process (recorded by the OS since Android 11) and uncaught crashes.
 */
public final class AppExits {
    public static final String KIND_APP_EXIT = "app_exit";
    public static final String KIND_CRASH = "crash";
    private static final String PREFS = "app_exits";
    private static final String KEY_LAST_SEEN_TS = "last_seen_ts";
    /**
     * Only this many recent exits are requested per call, so if more than 16 new exits pile up
     * between two calls, the older ones are never seen.
     */
    private static final int MAX_EXITS = 16;
    /**
     * Two exits whose timestamps differ by up to 5000 ms count as one incident in isOfMainExit.
     */
    private static final long SAME_EXIT_MS = 5_000;
    /**
     * readThreads stops once this many characters have been counted, with one extra per line; the
     * line that crosses the limit is still kept.
     */
    private static final int MAX_TRACE_BYTES = 256 * 1024;
    /**
     * Captures the tid digits of a lock owner named in a waiting thread's lines, e.g. "held by
     * thread 11" gives "11".
     */
    private static final Pattern LOCK_HOLDER = Pattern.compile("held by thread (\\d+)");
    // How many lines of a thread dump are kept at most; longer ones are cut in the middle
    static final int MAX_TRACE_LINES = 100;
    /**
     * A cut dump keeps its last 30 lines; with MAX_TRACE_LINES this leaves 69 head lines and one
     * marker line between them.
     */
    static final int TRACE_TAIL_LINES = 30;

    private AppExits() {}

    /**
     * Records a crash of the current process, together with the pending format attempts.
     */
    public static void recordCrash(Context context, Thread thread, Throwable error) {
        try {
            // Pending format attempts are flushed before the crash record is built; any failure in
            // either step is swallowed.
            FormatAttempts.flush(context, true);
            PlayerFailure.create(context, KIND_CRASH)
                    .videoId(FormatAttempts.getVideoId())
                    .error(error)
                    .detail("thread", thread.getName())
                    .recordNow();
        } catch (Throwable ignored) {
            // Last-ditch handler: never throw
        }
    }

    /**
     * Cheap to call on every app start: reads only process exits newer than the last
     * recorded timestamp, so the history is collected exactly once.
     */
    public static synchronized void recordNew(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return; // No exit history before Android 11
        }

        // Synchronized so two calls can't both read the same stored timestamp and record the same
        // exits twice. A RuntimeException in the loop leaves the timestamp unwritten, so those
        // exits are read again on the next call.
        try {
            recordNewExits(context);
        } catch (RuntimeException e) {
            Log.e("PlayerFailure", "Can't read the app exits: " + e);
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    private static void recordNewExits(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return;

        // Only exits strictly newer than this are handled; with nothing stored yet, the value
        // comes from DebuggingData.
        long lastTs = getLastSeenTs(context);
        List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, MAX_EXITS);
        long maxTs = lastTs;

        // The system lists the newest exit first, so walking backwards records the exits in the
        // order they happened.
        for (int i = exits.size() - 1; i >= 0; i--) { // Oldest first
            ApplicationExitInfo exit = exits.get(i);

            if (exit.getTimestamp() <= lastTs) {
                continue;
            }

            // The timestamp moves forward before the filters below, so ordinary, reclaimed and
            // sandboxed exits are also marked as seen and never looked at again.
            maxTs = Math.max(maxTs, exit.getTimestamp());

            String reason = getReasonName(exit.getReason());
            if (reason == null) {
                continue; // Ordinary exits
            }

            // A cached background process killed to free memory is not a failure
            if (isReclaimed(exit)) {
                continue;
            }

            // An exit of the sandboxed process next to an exit of the main process
            // is the same incident, which is reported through the main process
            if (isOfMainExit(context, exit, exits)) {
                continue;
            }

            // Lower importance values mean more important, so a value at or below
            // IMPORTANCE_FOREGROUND_SERVICE counts as foreground. PSS and RSS come in kilobytes
            // and are cut to whole megabytes, e.g. 524800 kB gives 512.
            PlayerFailure failure = PlayerFailure.create(context, KIND_APP_EXIT)
                    .at(exit.getTimestamp())
                    // The app is dead: there is no state of it to snapshot
                    .withoutState()
                    .detail("reason", reason)
                    .detail("description", Scrubber.scrub(exit.getDescription()))
                    .detail("process", exit.getProcessName())
                    .detail("foreground", exit.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)
                    .detail("importance", exit.getImportance())
                    .detail("status", exit.getStatus())
                    .detail("lowMemoryKillReport", ActivityManager.isLowMemoryKillReportSupported())
                    .detail("pssMb", exit.getPss() / 1024)
                    .detail("rssMb", exit.getRss() / 1024);
            if (exit.getReason() == ApplicationExitInfo.REASON_ANR) {
                addTraces(failure, exit);
            }
            // The exit's pid and time are passed to LastState.find, and its result is attached
            // only when non-null.
            JSONObject lastState = LastState.find(context, exit.getPid(), exit.getTimestamp());
            if (lastState != null) {
                failure.detail("lastState", lastState);
            }
            failure.record();
        }

        // Written only after the loop, and only when a newer exit was seen. E.g. with a stored
        // 1000 and exits at 900, 1500 and 2000, the value 2000 is stored and 900 is skipped.
        if (maxTs > lastTs) {
            setLastSeenTs(context, maxTs);
        }
    }

    private static long getLastSeenTs(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Checking for the key rather than the value means the fallback is used only until this
        // class first stores a timestamp.
        if (prefs.contains(KEY_LAST_SEEN_TS)) {
            return prefs.getLong(KEY_LAST_SEEN_TS, 0);
        }

        // Falls back to the timestamp from the former history storage
        return DebuggingData.instance(context).getLastAppExitTs();
    }

    private static void setLastSeenTs(Context context, long ts) {
        getPrefs(context).edit().putLong(KEY_LAST_SEEN_TS, ts).commit(); // Synchronous
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Forgets the recorded timestamp, so the next {@link #recordNew} falls back to the
     * one in {@link DebuggingData}.
     */
    static void resetForTesting(Context context) {
        getPrefs(context).edit().clear().commit();
    }

    /**
     * Whether the exit is of a {@code :sandboxed_process} and the main process exited
     * at about the same time.
     */
    private static boolean isOfMainExit(Context context, ApplicationExitInfo exit,
                                        List<ApplicationExitInfo> exits) {
        // The other exit must belong to the main process, whose name equals the package name
        // exactly. It may be older than the stored timestamp or have any reason. E.g. a sandboxed
        // exit at 10000 and a main exit at 13000 differ by 3000 and match.
        String owner = exit.getProcessName();
        if (owner == null || !owner.contains(":sandboxed_process")) {
            return false;
        }

        for (ApplicationExitInfo other : exits) {
            if (context.getPackageName().equals(other.getProcessName())
                    && Math.abs(other.getTimestamp() - exit.getTimestamp()) <= SAME_EXIT_MS) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cached process the OS killed in the background.
     */
    private static boolean isReclaimed(ApplicationExitInfo exit) {
        // Only signaled and low-memory exits at IMPORTANCE_CACHED or a less important level count,
        // so a crash or ANR of a cached process is still reported.
        return (exit.getReason() == ApplicationExitInfo.REASON_SIGNALED
                || exit.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY)
                && exit.getImportance() >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    }

    /**
     * Any reason not listed returns null, and the caller treats such exits as ordinary.
     */
    private static String getReasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "low_memory";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "signaled";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "crash_native";
            case ApplicationExitInfo.REASON_ANR:
                return "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "initialization_failure";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "excessive_resource_usage";
        }
        return null;
    }

    /**
     * The main thread and the thread holding the lock it waits for.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private static void addTraces(PlayerFailure failure, ApplicationExitInfo exit) {
        List<List<String>> threads = readThreads(exit);

        // The main thread is found by its quoted name at the start of a header line; without it,
        // no traces are added.
        List<String> main = findThread(threads, "\"main\"");
        if (main == null) {
            return;
        }

        failure.detail("mainThread", toJson(main));

        // The thread holding the lock "main" waits for is named only by its tid
        String tid = findLockHolderTid(main);
        // The tid is wrapped in spaces so " tid=1 " can't match a header with tid=11. findThread
        // appends a space to each header, so a tid at the very end of a header still matches.
        List<String> holder = tid != null ? findThread(threads, " tid=" + tid + " ") : null;
        if (holder != null) {
            failure.detail("lockHolderThread", toJson(holder));
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    private static List<List<String>> readThreads(ApplicationExitInfo exit) {
        List<List<String>> threads = new ArrayList<>();
        List<String> current = null;
        int bytes = 0;

        try (InputStream in = exit.getTraceInputStream()) {
            if (in == null) {
                return threads;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            // Reading ends at the end of the stream or once the count reaches MAX_TRACE_BYTES; the
            // count is of characters, not encoded bytes.
            while ((line = reader.readLine()) != null && bytes < MAX_TRACE_BYTES) {
                bytes += line.length() + 1;

                // Lines before the first header, and lines after a blank line up to the next
                // header, belong to no thread and are dropped. Each thread list therefore begins
                // with its header line, which findThread relies on.
                if (line.startsWith("\"")) { // A thread start: `"name" prio=5 tid=11 Blocked`
                    current = new ArrayList<>();
                    threads.add(current);
                } else if (line.trim().isEmpty()) { // A blank line ends the thread
                    current = null;
                }

                if (current != null) {
                    current.add(line);
                }
            }
        } catch (IOException ignored) {
            // Returns the threads read so far
        }

        return threads;
    }

    static List<String> findThread(List<List<String>> threads, String start) {
        for (List<String> thread : threads) {
            String header = thread.get(0) + " ";
            // `startsWith` when the marker starts with a quote (a thread name),
            // `contains` otherwise (a property in the header, like the tid)
            if (header.startsWith(start) || (!start.startsWith("\"") && header.contains(start))) {
                return thread;
            }
        }
        return null;
    }

    static String findLockHolderTid(List<String> thread) {
        for (String line : thread) {
            Matcher m = LOCK_HOLDER.matcher(line);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    static JSONArray toJson(List<String> lines) {
        JSONArray result = new JSONArray();
        int total = lines.size();
        if (total <= MAX_TRACE_LINES) {
            for (String line : lines) {
                result.put(Scrubber.scrub(line));
            }
        } else {
            // A long dump is cut in the middle, keeping its head and its tail
            for (int i = 0; i < MAX_TRACE_LINES - TRACE_TAIL_LINES - 1; i++) {
                result.put(Scrubber.scrub(lines.get(i)));
            }
            result.put("  ... " + (total - (MAX_TRACE_LINES - 1)) + " lines left out");
            for (int i = total - TRACE_TAIL_LINES; i < total; i++) {
                result.put(Scrubber.scrub(lines.get(i)));
            }
        }
        return result;
    }
}
