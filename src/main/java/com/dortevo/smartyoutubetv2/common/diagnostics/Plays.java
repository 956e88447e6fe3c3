/*
 * Tracks one open play at a time in static state and turns it into JSON rows with played time,
 * last position, how the play ended and its pauses. Player callbacks drive it: onStarted opens a
 * play, and onPlaying starts and stops a stopwatch on the monotonic clock. onCommand records
 * pauses and resumes, while onEnded, onViewPaused, onNewVideo and onFinish set or close the end.
 * Every notable change writes the whole row through sWriter, which by default passes it to
 * VideoStartLog once init has supplied a context. Tests swap the static clocks and writer, and
 * resetForTesting restores them.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capture point for the play layer.
 *
 * <p>A play is the playback state a failure marker can't see: how long the user watched, where
 * they were, and how many times and by which way they paused. Rows are written through
 * {@link VideoStartLog}.
 *
 * <p>State machine — one open play at a time:
 *
 * <pre>
 * onStarted ─► open play ─► onPlaying(true/false)* ─► onCommand(play, source) (pause/resume)
 *                  │              │
 *                  │              └─ stops/starts the played-time stopwatch
 *                  ├─ onNewVideo(otherId) ─► close as "replaced"
 *                  ├─ onEnded ─► mark as "ended"
 *                  ├─ onFinish ─► close as "left"
 *                  ├─ onViewPaused/Resumed ─► mark / clear "background"
 * </pre>
 */
public final class Plays {
    /** Where rows go; tests can replace it. */
    interface Writer {
        void write(long startTs, JSONObject json);
    }

    /** The player reached the end of the video. */
    public static final String END_ENDED = "ended";
    /** The view went to background while the play was open. */
    public static final String END_BACKGROUND = "background";
    /** The player was finished. */
    public static final String END_LEFT = "left";
    /** The same video was started again while this play was open. */
    public static final String END_RESTARTED = "restarted";
    /** Another video was started or loaded while this play was open. */
    public static final String END_REPLACED = "replaced";

    /** Per-play cap, FIFO: a rapid toggler must not grow one row without bound. */
    static final int MAX_PAUSES = 20;

    @Nullable private static Context sContext;
    @Nullable private static Play sPlay;
    /**
     * Monotonic time for played and resume durations, so wall-clock changes can't skew them.
     */
    static VideoStarts.Clock sClock = SystemClock::elapsedRealtime;
    static VideoStarts.Clock sWallClock = System::currentTimeMillis; // wall-clock time for pause rows
    /**
     * The default writer drops rows until init has stored a context.
     */
    static Writer sWriter = Plays::save;

    private Plays() {}

    static void init(@Nullable Context context) {
        if (context != null) {
            sContext = context.getApplicationContext();
        }
    }

    /** A play started; an open predecessor is closed first. */
    static void onStarted(String videoId, long startTs, boolean playing) {
        if (sPlay != null) {
            // The same id ends the predecessor as restarted, any other id as replaced. Position -1
            // keeps its last known position.
            end(sPlay.videoId.equals(videoId) ? END_RESTARTED : END_REPLACED, -1);
        }

        Play play = new Play(videoId, startTs);
        // -1 marks the stopwatch as stopped.
        play.playingSinceMs = playing ? sClock.now() : -1;
        sPlay = play;
    }

    /** @param playingNow controller state; opens the stopwatch span. @param positionMs ms, or -1. */
    public static void onPlaying(boolean playingNow, long positionMs) {
        Play play = sPlay;
        if (play == null) {
            return;
        }

        // Position -1 leaves the last known position in place.
        setPosition(play, positionMs);

        // A resume also drops any pending end, such as background or ended, without writing; the
        // change shows up in the next written row.
        if (playingNow) {
            if (play.playingSinceMs < 0) {
                play.playingSinceMs = sClock.now();
            }
            // Any resume clears a pending end.
            play.end = null;
        } else {
            stop(play);
        }
    }

    /**
     * A play/pause command. A pause is recorded with its source; pauses from {@code "app"} are
     * recorded without writing.
     */
    static void onCommand(boolean play, String source, @Nullable String sender, long positionMs) {
        Play p = sPlay;
        if (p == null) {
            return;
        }

        // One elapsed reading serves both the resume gap and the new pause, so they are measured
        // on the same clock.
        long now = sClock.now();
        setPosition(p, positionMs);

        if (play) {
            if (p.openPause != null) {
                // Example: paused at elapsed 10000 and resumed at 13500 gives resumedAfterMs 3500.
                // A play command with no open pause changes nothing.
                p.openPause.resumedAfterMs = now - p.openPause.timeMs;
                p.openPause.resumedBy = source;
                p.openPause = null;
            }
            return;
        }

        // A new pause replaces any still-open one, which then keeps no resume time.
        Pause pause = new Pause(sWallClock.now(), now, positionMs, source, sender);
        p.pauses.addLast(pause);
        // Only the detail list is capped; pauseCounts counts every pause, so after 25 pauses the
        // row lists the newest 20 while the counts sum to 25.
        if (p.pauses.size() > MAX_PAUSES) {
            p.pauses.removeFirst();
        }
        Integer count = p.pauseCounts.get(source);
        p.pauseCounts.put(source, count != null ? count + 1 : 1);
        p.openPause = pause;

        // An app pause still updates the play in memory and appears in the next written row.
        if (!"app".equals(source)) {
            write(p);
        }
    }

    /** Another video was loaded while the play was open. */
    public static void onNewVideo(String videoId) {
        Play play = sPlay;
        if (play != null && !play.videoId.equals(videoId)) {
            end(END_REPLACED, -1);
        }
    }

    /** The player reported STATE_ENDED — the video actually played to its end. */
    public static void onEnded(long positionMs) {
        Play play = sPlay;
        if (play == null) {
            return;
        }
        // The play stays open after ending, so later callbacks still update it, and a following
        // finish keeps "ended" as its end.
        stop(play);
        setPosition(play, positionMs);
        play.end = END_ENDED;
        write(play);
    }

    /** Player finish: closes the play as "left" unless it already has an end. */
    public static void onFinish(long positionMs) {
        end(END_LEFT, positionMs);
    }

    /** The view went background. */
    public static void onViewPaused(long positionMs) {
        Play play = sPlay;
        if (play == null) {
            return;
        }
        setPosition(play, positionMs);
        // An end already set, such as ended, is kept, and the row is written either way. The
        // stopwatch is not stopped here; played time keeps growing until onPlaying(false) or an
        // end.
        if (play.end == null) {
            play.end = END_BACKGROUND;
        }
        write(play);
    }

    /** The view came back. */
    public static void onViewResumed() {
        Play play = sPlay;
        // Only a background end is cleared; an ended play stays ended.
        if (play != null && END_BACKGROUND.equals(play.end)) {
            play.end = null;
            write(play);
        }
    }

    private static void end(String end, long positionMs) {
        Play play = sPlay;
        if (play == null) {
            return;
        }
        // Detached before writing, so callbacks that arrive after the close find no play and do
        // nothing.
        sPlay = null;
        stop(play);
        setPosition(play, positionMs);
        if (play.end == null) {
            play.end = end;
        }
        write(play);
    }

    private static void stop(Play play) {
        if (play.playingSinceMs >= 0) {
            // Example: a span opened at 1000 and stopped at 4500 adds 3500; a reading earlier than
            // the start adds nothing.
            play.playedMs += Math.max(0, sClock.now() - play.playingSinceMs);
            play.playingSinceMs = -1;
        }
    }

    private static void setPosition(Play play, long positionMs) {
        if (positionMs >= 0) {
            play.positionMs = positionMs;
        }
    }

    private static void write(Play play) {
        try {
            // Any runtime exception from the writer is logged and dropped, so the caller's
            // callback still completes.
            sWriter.write(play.startTs, toJson(play));
        } catch (RuntimeException e) {
            // The UI path must survive a capture failure.
            Log.e("VideoStart", "Can't write the play: " + e.getMessage());
        }
    }

    private static JSONObject toJson(Play play) {
        JSONObject json = new JSONObject();
        try {
            // An open stopwatch span counts up to "now".
            long playedMs = play.playedMs + (play.playingSinceMs >= 0 ? Math.max(0, sClock.now() - play.playingSinceMs) : 0);
            json.put("playedMs", playedMs);
            if (play.end != null) {
                json.put("end", play.end);
            }
            if (play.positionMs >= 0) {
                json.put("endPositionMs", play.positionMs);
            }
            // Every pause adds a count, so pauseCounts and pauses are either written together or
            // both left out.
            if (!play.pauseCounts.isEmpty()) {
                JSONObject counts = new JSONObject();
                for (Map.Entry<String, Integer> entry : play.pauseCounts.entrySet()) {
                    counts.put(entry.getKey(), entry.getValue().intValue());
                }
                json.put("pauseCounts", counts);
                JSONArray pauses = new JSONArray();
                for (Pause pause : play.pauses) {
                    JSONObject item = new JSONObject();
                    item.put("ts", pause.ts);
                    if (pause.positionMs >= 0) {
                        item.put("positionMs", pause.positionMs);
                    }
                    item.put("source", pause.source);
                    if (pause.sender != null) {
                        item.put("sender", pause.sender);
                    }
                    // Only pauses closed by a play command carry a resume time and its source.
                    if (pause.resumedAfterMs >= 0) {
                        item.put("resumedAfterMs", pause.resumedAfterMs);
                        item.put("resumedBy", pause.resumedBy);
                    }
                    pauses.put(item);
                }
                json.put("pauses", pauses);
            }
        } catch (JSONException e) {
            // Only finite doubles could throw; these values can't.
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static void save(long startTs, JSONObject play) {
        Context context = sContext;
        if (context != null) {
            VideoStartLog.instance(context).addPlay(startTs, play);
        }
    }

    static void resetForTesting() {
        sPlay = null;
        sClock = SystemClock::elapsedRealtime;
        sWallClock = System::currentTimeMillis;
        sWriter = Plays::save;
    }

    private static final class Play {
        final String videoId;
        final long startTs;
        long playedMs;
        /**
         * -1 while stopped; otherwise the elapsed-clock time at which the current span began.
         */
        long playingSinceMs = -1;
        /**
         * -1 until a non-negative position is reported.
         */
        long positionMs = -1;
        /**
         * null while no end is pending; otherwise one of the END_ constants.
         */
        String end;
        /**
         * LinkedHashMap keeps sources in first-pause order in the written row.
         */
        final Map<String, Integer> pauseCounts = new LinkedHashMap<>();
        final ArrayDeque<Pause> pauses = new ArrayDeque<>();
        /**
         * The newest pause not yet followed by a play command; null when there is none.
         */
        Pause openPause;

        Play(String videoId, long startTs) {
            this.videoId = videoId;
            this.startTs = startTs;
        }
    }

    private static final class Pause {
        /**
         * Wall-clock time written to the row; timeMs is the elapsed-clock time used only for
         * resumedAfterMs.
         */
        final long ts;
        final long timeMs;
        final long positionMs;
        final String source;
        @Nullable final String sender;
        /**
         * -1 while the pause is still open.
         */
        long resumedAfterMs = -1;
        String resumedBy;

        Pause(long ts, long timeMs, long positionMs, String source, @Nullable String sender) {
            this.ts = ts;
            this.timeMs = timeMs;
            this.positionMs = positionMs;
            this.source = source;
            this.sender = sender;
        }
    }
}
