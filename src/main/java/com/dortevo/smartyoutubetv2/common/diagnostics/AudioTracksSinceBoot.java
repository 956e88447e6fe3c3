/*
 * Keeps per-boot tallies of audio tracks built, refused and failed in shared preferences, so they
 * survive process restarts but start again at zero after a reboot. init either restores the stored
 * counters or resets them, saves them back, and then registers a listener whose callbacks bump a
 * counter and save after every change. build turns the current state into JSON. All counters and
 * the preferences handle are static state guarded by the class lock, and nothing is saved or
 * reported until init has run once with a non-null context.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.exoplayer2.audio.AudioTrackCounts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counters since device boot for {@link AudioTrackCounts} events: audio tracks built, refused and
 * failed, plus the moment of the first failure, the number of tracks built before it, and the time
 * slept since the last built track.
 *
 * <p>Counters persist across process launches; a reboot resets them. Boot identity is
 * {@code Settings.Global.BOOT_COUNT} when readable, with a wall-clock-minus-elapsed-time fallback
 * otherwise.
 *
 * <p><b>Threading.</b> Listener callbacks and reads are synchronized on the class.
 */
public final class AudioTracksSinceBoot {
    static final String PREFS = "diagnostics_audio_tracks_since_boot";

    private static final String KEY_BOOT_COUNT = "bootCount";
    private static final String KEY_BOOT_WALL_MS = "bootWallMs";
    private static final String KEY_SINCE_MS = "sinceMs";
    /**
     * Holds elapsed realtime at the last save; isSameBoot compares it with the current elapsed
     * time to spot a reboot.
     */
    private static final String KEY_SAVED_MS = "savedMs";
    private static final String KEY_BUILT = "built";
    private static final String KEY_REFUSED = "refused";
    private static final String KEY_FAILED = "failed";
    private static final String KEY_LAST_BUILT_MS = "lastBuiltMs";
    private static final String KEY_LAST_BUILT_SLEPT_MS = "lastBuiltSleptMs";
    private static final String KEY_FIRST_FAILED_MS = "firstFailedMs";
    private static final String KEY_BUILT_BEFORE_FIRST_FAILED = "builtBeforeFirstFailed";
    // Allowed drift of the wall-clock boot estimate between launches within the same boot.
    private static final long BOOT_WALL_TOLERANCE_MS = 60_000;

    // Clock sources, replaceable in tests.
    static VideoStarts.Clock sClock = SystemClock::elapsedRealtime;
    /**
     * Paired with sClock in getSleptMs, since elapsed realtime counts deep sleep and uptime does
     * not.
     */
    static VideoStarts.Clock sUptime = SystemClock::uptimeMillis;
    static VideoStarts.Clock sWallClock = System::currentTimeMillis;

    /**
     * Doubles as the initialized flag: while it is null, init proceeds, build returns null and
     * save writes nothing.
     */
    private static SharedPreferences sPrefs;
    /**
     * -1 means the boot counter could not be read, so isSameBoot falls back to the wall-clock boot
     * estimate.
     */
    private static int sBootCount = -1;
    private static long sBootWallMs;
    private static long sSinceMs; // beginning of the counting window, elapsed-realtime
    private static long sBuilt;
    private static long sRefused;
    private static long sFailed;
    private static long sLastBuiltMs = -1; // -1 = none counted yet
    private static long sLastBuiltSleptMs = -1; // slept total at the last built
    private static long sFirstFailedMs = -1; // time of the first failure, elapsed-realtime
    private static long sBuiltBeforeFirstFailed = -1; // sBuilt at the first failure

    /**
     * Forwards to the static synchronized methods, so every callback takes the same class lock as
     * init and build.
     */
    private static final AudioTrackCounts.Listener LISTENER = new AudioTrackCounts.Listener() {
        @Override
        public void onBuilt() {
            AudioTracksSinceBoot.onBuilt();
        }

        @Override
        public void onRefused() {
            AudioTracksSinceBoot.onRefused();
        }

        @Override
        public void onFailed() {
            AudioTracksSinceBoot.onFailed();
        }
    };

    private AudioTracksSinceBoot() {} // Util class

    /**
     * Runs once per process: later calls, and calls with a null context, return at once.
     */
    public static synchronized void init(Context context) {
        if (sPrefs != null || context == null) {
            return;
        }
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int bootCount = readBootCount(context.getContentResolver());
        long elapsedNow = sClock.now();
        // Estimated wall time of boot, e.g. wall clock 1,000,000 and elapsed 300,000 give 700,000;
        // it stays steady within one boot unless the wall clock is changed.
        long wallBootMs = sWallClock.now() - elapsedNow;

        // Restore path: stored values win, and the defaults only cover keys that were never
        // written.
        if (isSameBoot(prefs, bootCount, wallBootMs, elapsedNow)) {
            sBootCount = prefs.getInt(KEY_BOOT_COUNT, -1);
            sBootWallMs = prefs.getLong(KEY_BOOT_WALL_MS, wallBootMs);
            sSinceMs = prefs.getLong(KEY_SINCE_MS, elapsedNow);
            sBuilt = prefs.getLong(KEY_BUILT, 0);
            sRefused = prefs.getLong(KEY_REFUSED, 0);
            sFailed = prefs.getLong(KEY_FAILED, 0);
            sLastBuiltMs = prefs.getLong(KEY_LAST_BUILT_MS, -1);
            sLastBuiltSleptMs = prefs.getLong(KEY_LAST_BUILT_SLEPT_MS, -1);
            sFirstFailedMs = prefs.getLong(KEY_FIRST_FAILED_MS, -1);
            sBuiltBeforeFirstFailed = prefs.getLong(KEY_BUILT_BEFORE_FIRST_FAILED, -1);
        } else {
            // New boot: start counting from zero.
            sBootCount = bootCount;
            sBootWallMs = wallBootMs;
            sSinceMs = elapsedNow;
            sBuilt = 0;
            sRefused = 0;
            sFailed = 0;
            sLastBuiltMs = -1;
            sLastBuiltSleptMs = -1;
            sFirstFailedMs = -1;
            sBuiltBeforeFirstFailed = -1;
        }
        // Assigned only after all loading: the listener reads these counters under lock.
        sPrefs = prefs;
        // Saving in both branches refreshes the saved time and, after a reboot, overwrites the
        // previous boot's values straight away.
        save();
        // The listener is registered last, so the first callback adds to counters that are already
        // restored or reset.
        AudioTrackCounts.setListener(LISTENER);
    }

    /**
     * Summary of the counters.
     *
     * @return the summary, or {@code null} before {@link #init}
     */
    public static synchronized JSONObject build() throws JSONException {
        if (sPrefs == null) {
            // Not initialized yet
            return null;
        }
        long now = sClock.now();
        JSONObject json = new JSONObject();
        // Length of the counting window, from the start of this boot's counting to now.
        json.put("countedMs", now - sSinceMs);
        json.put("built", sBuilt);
        json.put("refused", sRefused);
        json.put("failed", sFailed);
        // The -1 sentinels become JSON null rather than a bogus age.
        json.put("firstFailureMsAgo", sFirstFailedMs >= 0 ? now - sFirstFailedMs : JSONObject.NULL);
        json.put("builtBeforeFirstFailure", sFirstFailedMs >= 0 ? sBuiltBeforeFirstFailed : JSONObject.NULL);
        // How long ago the last track was built, and how long the device slept since then
        // (null before any built).
        json.put("lastBuiltMsAgo", sLastBuiltMs >= 0 ? now - sLastBuiltMs : JSONObject.NULL);
        // Example: 5,000 ms slept at the last build and 65,000 ms now gives 60,000 ms slept since
        // then.
        json.put("sleptMsSinceLastBuilt", sLastBuiltMs >= 0 ? getSleptMs() - sLastBuiltSleptMs : JSONObject.NULL);
        return json;
    }

    static synchronized void onBuilt() {
        sBuilt++;
        sLastBuiltMs = sClock.now();
        // Snapshot of total sleep, so build can subtract it later.
        sLastBuiltSleptMs = getSleptMs();
        save();
    }

    static synchronized void onRefused() {
        sRefused++;
        save();
    }

    static synchronized void onFailed() {
        sFailed++;
        // Only the first failure records its time and the build count; later failures just
        // increment sFailed.
        if (sFirstFailedMs < 0) {
            sFirstFailedMs = sClock.now();
            sBuiltBeforeFirstFailed = sBuilt;
        }
        save();
    }

    /**
     * Accumulated deep-sleep time: {@code elapsedRealtime} (includes sleep) minus
     * {@code uptimeMillis} (excludes it).
     */
    private static long getSleptMs() {
        // Example: elapsed 10,000 and uptime 7,000 give 3,000 ms slept; max keeps the result at or
        // above 0.
        return Math.max(0, sClock.now() - sUptime.now());
    }

    private static boolean isSameBoot(SharedPreferences prefs, int bootCount, long wallBootMs, long elapsedNow) {
        // Elapsed realtime starts again near zero at boot, so a saved time later than now means a
        // reboot, e.g. saved 500,000 with now 20,000; with no save at all, the boot counts as new.
        if (!prefs.contains(KEY_SAVED_MS) || prefs.getLong(KEY_SAVED_MS, Long.MAX_VALUE) > elapsedNow) {
            return false;
        }
        int savedBootCount = prefs.getInt(KEY_BOOT_COUNT, -1);
        if (bootCount < 0 && savedBootCount < 0) {
            // No counter on this device: same boot iff the wall-clock boot estimate matches.
            return Math.abs(prefs.getLong(KEY_BOOT_WALL_MS, Long.MIN_VALUE / 2) - wallBootMs) <= BOOT_WALL_TOLERANCE_MS;
        }
        // If only one side has a counter, -1 never equals it, so the boot is treated as new.
        return bootCount == savedBootCount;
    }

    private static int readBootCount(ContentResolver resolver) {
        try {
            // Returns -1 when the setting is absent.
            return Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException e) {
            return -1; // unreadable on this device
        }
    }

    private static void save() {
        SharedPreferences prefs = sPrefs;
        if (prefs == null) {
            return; // Not initialized
        }
        // Writes every field each time, with apply committing to disk asynchronously, so a restore
        // after a process restart reflects the last completed write.
        prefs.edit()
                .putInt(KEY_BOOT_COUNT, sBootCount)
                .putLong(KEY_BOOT_WALL_MS, sBootWallMs)
                .putLong(KEY_SINCE_MS, sSinceMs)
                .putLong(KEY_SAVED_MS, sClock.now())
                .putLong(KEY_BUILT, sBuilt)
                .putLong(KEY_REFUSED, sRefused)
                .putLong(KEY_FAILED, sFailed)
                .putLong(KEY_LAST_BUILT_MS, sLastBuiltMs)
                .putLong(KEY_LAST_BUILT_SLEPT_MS, sLastBuiltSleptMs)
                .putLong(KEY_FIRST_FAILED_MS, sFirstFailedMs)
                .putLong(KEY_BUILT_BEFORE_FIRST_FAILED, sBuiltBeforeFirstFailed)
                .apply();
    }

    /** Tests only: unhooks listener and clock overrides, so suites leave no global state behind. */
    static synchronized void resetForTesting() {
        // Counters are left as they are, but with sPrefs cleared the next init reloads them from
        // preferences.
        AudioTrackCounts.setListener(null);
        sPrefs = null;
        sClock = SystemClock::elapsedRealtime;
        sUptime = SystemClock::uptimeMillis;
        sWallClock = System::currentTimeMillis;
    }
}
