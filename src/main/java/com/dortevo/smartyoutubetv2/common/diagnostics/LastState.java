/*
 * Keeps one JSON snapshot of the app's state in shared preferences and rewrites it on every
 * reported change, so that after the system kills the process the last known state can still be
 * read back. The static setters (process start, activity lifecycle, services, player, PiP) update
 * the in-memory fields and all funnel into save, which rebuilds the whole snapshot with fresh
 * memory figures and process importance. Each snapshot carries the writing process id: save moves
 * a snapshot left by another process into the previous slot, and find picks a snapshot by that id.
 * The clocks and pid source are static fields so tests can swap them.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationStartInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.utils.Utils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists a minimal snapshot of where the app is at any moment, so that if the process is killed by
 * the system (which leaves no crash report) it's still possible to guess what happened.
 *
 * What's persisted:
 * - a time stamp (wall clock)
 * - the current process id (so that a snapshot can be matched to a process, see find)
 * - the running services
 * - whether there's a player and whether it is playing
 * - the last activity state
 * - whether the video is in PictureInPicture mode
 * - the process start reason (API 35+)
 * - heap and available memory (as a rough hint of memory pressure), and the process importance
 *
 * The snapshot of the previous process is kept under a separate key.
 */
public final class LastState {
    private static final String PREFS = "diagnostics_last_state";
    private static final String KEY_CURRENT = "current";
    private static final String KEY_PREVIOUS = "previous";
    public static final String SERVICE_REMOTE_CONTROL = "remote_control";
    // Minimal interval between writes of an unchanged player state.
    static final long MIN_INTERVAL_MS = 30_000;
    static VideoStarts.Clock sClock = SystemClock::elapsedRealtime; // monotonic, keeps on running during deep sleep
    /**
     * Only the stored ts field uses wall time, so find can compare it with a wall clock time from
     * the caller; intervals between writes use sClock instead.
     */
    static VideoStarts.Clock sWallClock = System::currentTimeMillis;
    /**
     * Its value is written into every snapshot and compared both in save, to detect a new process,
     * and in find, to select a snapshot.
     */
    static PidSource sPid = android.os.Process::myPid;

    /**
     * A set, so a service started twice appears once and a single stop removes it; insertion order
     * is kept in the stored JSON array.
     */
    private static final Set<String> sServices = new LinkedHashSet<>();

    private static boolean sHasPlayer;
    private static boolean sIsPlaying;
    private static String sActivity;
    private static String sActivityName;
    private static boolean sIsPip;
    private static String sStartReason;
    /**
     * -1 means nothing has been saved yet, which turns off the throttle in onPlayer so the first
     * call always writes.
     */
    private static long sSavedMs = -1;

    private LastState() {
    }

    /**
     * Called when the process is starting.
     */
    public static void onProcessStart(Application app) {
        app.registerActivityLifecycleCallbacks(new ActivityCallbacks(app));
        // Minimal snapshot is saved right away, before the start reason is known.
        save(app);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The start reason is looked up in the background, then saved on the main thread.
            RxHelper.runAsync(() -> {
                String startReason = findStartReason(app);
                // A null reason (no record, or the latest record belongs to another process)
                // leaves the first snapshot as it is, with no second write.
                if (startReason != null) {
                    Utils.post(() -> {
                        sStartReason = startReason;
                        save(app);
                    });
                }
            });
        }
    }

    /**
     * Called when the player goes to or out of PictureInPicture mode.
     */
    public static void onPictureInPicture(Context context, boolean isInPip) {
        // Only an actual change is written; repeated calls with the same mode cost nothing.
        if (isInPip != sIsPip) {
            sIsPip = isInPip;
            save(context);
        }
    }

    /**
     * Called from the activity lifecycle callbacks.
     */
    static void onActivity(Context context, String name, String state, boolean onlyIfCurrent) {
        // Example: A resumed, then B resumed, then A stopped; the stop of A is dropped because the
        // current name is B, so the snapshot keeps "B resumed".
        if (onlyIfCurrent && !name.equals(sActivityName)) {
            // Stale deactivation: ignore it if another activity has already been activated since.
            return;
        }

        // The bare name is kept apart from the combined text so that later deactivations can be
        // matched by name alone.
        sActivityName = name;
        sActivity = name + " " + state;
        save(context);
    }

    public static void onServiceStarted(Context context, String name) {
        sServices.add(name);
        save(context);
    }

    public static void onServiceStopped(Context context, String name) {
        sServices.remove(name);
        save(context);
    }

    public static void onPlayer(Context context, boolean hasPlayer, boolean isPlaying) {
        // Example with MIN_INTERVAL_MS at 30 s: after a write at 0 s, an unchanged call at 10 s is
        // skipped and one at 31 s writes; any change writes at once.
        boolean changed = hasPlayer != sHasPlayer || isPlaying != sIsPlaying;
        sHasPlayer = hasPlayer;
        sIsPlaying = isPlaying;
        // An unchanged state is written at most once per MIN_INTERVAL_MS.
        if (!changed && sSavedMs >= 0 && sClock.now() - sSavedMs < MIN_INTERVAL_MS) {
            return;
        }
        save(context);
    }

    private static void save(Context context) {
        try {
            JSONObject data = new JSONObject();
            data.put("ts", sWallClock.now());
            data.put("pid", sPid.get());
            data.put("services", new JSONArray(sServices));
            data.put("player", sHasPlayer);
            data.put("playing", sIsPlaying);
            // "none" until the first activity callback has arrived.
            data.put("activity", sActivity != null ? sActivity : "none");
            // The pip and startReason keys are written only when set, so a reader sees them
            // missing in the default case.
            if (sIsPip) {
                data.put("pip", true);
            }
            if (sStartReason != null) {
                data.put("startReason", sStartReason);
            }
            // Rough memory hints: the heap used by the app, and the memory available in the system.
            Runtime runtime = Runtime.getRuntime();
            // Integer division truncates: 64 MiB total minus 16.5 MiB free gives 47.
            data.put("heapUsedMb", (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024));
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                data.put("availMemMb", mi.availMem / (1024 * 1024));
            }
            // How the system currently treats the process.
            ActivityManager.RunningAppProcessInfo rpi = new ActivityManager.RunningAppProcessInfo();
            // A static call that needs no ActivityManager instance, so importance is written even
            // when am is null.
            ActivityManager.getMyMemoryState(rpi);
            data.put("importance", rpi.importance);

            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            // The stored snapshot is read before it is overwritten below; a missing or unparsable
            // value yields null and nothing is moved.
            JSONObject previous = parse(prefs.getString(KEY_CURRENT, null));
            // A snapshot left by another process is moved to the previous slot.
            if (previous != null && previous.optInt("pid") != sPid.get()) {
                editor.putString(KEY_PREVIOUS, previous.toString());
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.putString(KEY_CURRENT, data.toString()).apply();
            // Updated only after a successful write, so a failure leaves the old time and the next
            // onPlayer call is not throttled by it.
            sSavedMs = sClock.now();
        } catch (JSONException | RuntimeException e) {
            Log.e("LastState", "Can't save: " + e);
        }
    }

    /**
     * Find the persisted snapshot for the given process id.
     *
     * @param now current wall clock time
     * @return the snapshot with the 'agoMs' field added, or null
     */
    static JSONObject find(Context context, int pid, long now) {
        SharedPreferences prefs = getPrefs(context);

        // The current slot is checked before the previous one, and the first snapshot with the
        // requested pid is returned.
        for (String key : new String[] {KEY_CURRENT, KEY_PREVIOUS}) {
            JSONObject data = parse(prefs.getString(key, null));
            if (data == null || data.optInt("pid", -1) != pid) {
                continue;
            }
            // A snapshot newer than now is skipped.
            long ago = now - data.optLong("ts");
            if (ago >= 0) {
                // The object comes from a fresh parse, so removing fields here leaves the stored
                // text unchanged.
                data.remove("ts");
                data.remove("pid");
                try {
                    data.put("agoMs", ago);
                } catch (JSONException e) {
                    throw new IllegalStateException(e); // shouldn't happen
                }
                return data;
            }
        }

        return null;
    }

    private static JSONObject parse(String data) {
        if (data == null) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null; // corrupted data
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        // The application context makes every caller reach the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * One-time call that runs in background, see onProcessStart.
     */
    private static String findStartReason(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        try {
            // Only the most recent start record is asked for.
            for (ApplicationStartInfo info : am.getHistoricalProcessStartReasons(1)) {
                if (info.getPid() == sPid.get()) {
                    return getStartReasonName(info.getReason());
                }
            }
        } catch (RuntimeException e) {
            // The start reason is optional.
        }
        return null;
    }

    private static String getStartReasonName(int reason) {
        switch (reason) {
            case ApplicationStartInfo.START_REASON_ALARM: return "alarm";
            case ApplicationStartInfo.START_REASON_BACKUP: return "backup";
            case ApplicationStartInfo.START_REASON_BOOT_COMPLETE: return "boot_complete";
            case ApplicationStartInfo.START_REASON_BROADCAST: return "broadcast";
            case ApplicationStartInfo.START_REASON_CONTENT_PROVIDER: return "content_provider";
            case ApplicationStartInfo.START_REASON_JOB: return "job";
            case ApplicationStartInfo.START_REASON_LAUNCHER: return "launcher";
            case ApplicationStartInfo.START_REASON_LAUNCHER_RECENTS: return "launcher_recents";
            case ApplicationStartInfo.START_REASON_OTHER: return "other";
            case ApplicationStartInfo.START_REASON_PUSH: return "push";
            case ApplicationStartInfo.START_REASON_SERVICE: return "service";
            case ApplicationStartInfo.START_REASON_START_ACTIVITY: return "start_activity";
            // Codes not listed here are reported as "other" as well.
            default: return "other";
        }
    }

    // Resets all the static state and clears the stored snapshots.
    static void resetForTesting(Context context) {
        sServices.clear();
        sHasPlayer = false;
        sIsPlaying = false;
        sActivity = null;
        sActivityName = null;
        sIsPip = false;
        sStartReason = null;
        sSavedMs = -1;
        sClock = SystemClock::elapsedRealtime;
        sWallClock = System::currentTimeMillis;
        sPid = android.os.Process::myPid;
        // commit writes synchronously, so the cleared preferences are on disk when this returns.
        getPrefs(context).edit().clear().commit();
    }

    // Supplies the current process id; replaceable in tests.
    interface PidSource {
        int get();
    }

    private static final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        private final Context mContext;

        ActivityCallbacks(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // A resume always makes its activity current, hence onlyIfCurrent is false here and
            // true for the deactivating events below.
            onActivity(mContext, activity.getClass().getSimpleName(), "resumed", false);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            onActivity(mContext, activity.getClass().getSimpleName(), "paused", true);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            onActivity(mContext, activity.getClass().getSimpleName(), "stopped", true);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            onActivity(mContext, activity.getClass().getSimpleName(), "destroyed", true);
        }
    }
}
