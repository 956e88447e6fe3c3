/*
 * Keeps a process-wide off switch for tunneled playback and a saved count of how many separate app
 * runs had to turn it off. turnOff sets the in-memory flag and, when it first takes effect in a
 * run, records that run in private shared preferences. Reaching RUNS_TO_SUSPEND runs stores a
 * suspended flag, which makes isOff true from the start of later runs. reset clears both the flag
 * and all saved values.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Turns off tunneled playback for the current process and, once this has happened in
 * {@link #RUNS_TO_SUSPEND} separate app runs, keeps it suspended through the saved preferences.
 */
public final class TunnelingFallback {
    private static final String PREFS = "tunneling_fallback";
    private static final String KEY_RUNS = "runs";
    static final int RUNS_TO_SUSPEND = 2;
    private static final String KEY_LAST_RUN = "last_run";
    private static final String KEY_SUSPENDED = "suspended";
    // Identifies the current app process.
    static long sRunId = new Random().nextLong();
    private static volatile boolean sIsOff;

    private TunnelingFallback() {
        // Not intended to be instantiated
    }

    public static boolean turnOff(Context ctx) {
        // Never allow subsequent invocations to turn on for any reason.
        boolean wasOff = isOff(ctx);
        // Returns true only when this call switched playback from on to off; if it was already
        // off, including through a saved suspension, no run is counted.
        boolean changed = !wasOff;
        sIsOff = true;
        if (!wasOff)
            countRun(ctx);
        return changed;
    }

    public static boolean isOff(Context ctx) {
        return sIsOff || isSuspended(ctx);
    }

    public static boolean isSuspended(Context ctx) {
        return ctx != null && getPrefs(ctx).getBoolean(KEY_SUSPENDED, false);
    }

    public static void reset(Context ctx) {
        sIsOff = false;
        // Needs a non-null context, unlike isSuspended; clearing removes the run count and the
        // suspension together.
        getPrefs(ctx).edit().clear().apply();
    }

    /**
     * Synchronized so that concurrent calls cannot both read the same count and record a run
     * twice.
     */
    private static synchronized void countRun(Context ctx) {
        if (ctx == null)
            return;
        SharedPreferences prefs = getPrefs(ctx);
        // Counts each run at most once, because a later call in the same run finds its own id
        // already stored. Example: the first run stores runs 1, and the second run stores runs 2
        // with suspended true.
        if (prefs.getLong(KEY_LAST_RUN, 0) == sRunId)
            return;

        int runs = prefs.getInt(KEY_RUNS, 0) + 1;
        prefs.edit().putInt(KEY_RUNS, runs).putLong(KEY_LAST_RUN, sRunId).putBoolean(KEY_SUSPENDED, runs >= RUNS_TO_SUSPEND).apply();
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void newRunForTesting() {
        sIsOff = false;
        // A fresh id lets countRun treat the next turnOff as a new run.
        sRunId = new Random().nextLong();
    }
}
