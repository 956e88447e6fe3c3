/*
 * Records nested, timed stages of fetching video info, per video, for display while a fetch runs
 * and after it ends. Each thread holds its current Trace in a ThreadLocal. open sets that trace,
 * and begin, time and mark create Spans at the trace's current depth. Each span sits in a shared
 * open list until end turns it into a Stage, stored per video in a bounded map. Forks let other
 * threads write into the same video's trace at the captured depth. Warm-up runs are stored under
 * their own key and copied beneath any span whose detail marks a wait on the warm-up. peek reads
 * finished stages and open spans together, and take removes a video's stages. All shared maps and
 * lists are guarded by the class lock.
 */
package com.dortevo.youtubeapi.videoinfo.V2;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Timed stages of fetching video info, kept per video for the stats screen.
 *
 * <p>One trace per thread: {@link #open} starts it, {@link #close} ends it, and spans begun in
 * between nest by depth. How many traces are kept comes from {@link #MAX_VIDEOS}, and how many
 * stages per trace from {@link #MAX_STAGES}.
 */
public final class FetchStages {
    /**
     * The warm-up key takes one of these slots like any video id. The 21st insertion evicts the
     * key inserted first.
     */
    static final int MAX_VIDEOS = 20;
    /**
     * Stages past 64 for one key are dropped, so the earliest-ended 64 are kept.
     */
    static final int MAX_STAGES = 64;

    // Detail mark of a wait on the warm-up; the warm-up's own stages are kept under WARM_UP_KEY.
    public static final String WARM_UP = "warm-up";
    /**
     * Key under which runWarmUp's stages are stored in sStages, next to real video ids.
     */
    private static final String WARM_UP_KEY = "<warm-up>";

    // How many warm-up stages describeWarmUp spells out.
    static final int MAX_DESCRIBED_STAGES = 8;

    // Monotonic clock, including time spent in deep sleep; replaceable in tests.
    interface Clock { long now(); }

    /**
     * A plain static field swapped only by resetForTesting. A null argument there restores the
     * system clock.
     */
    static Clock sClock = SystemClock::elapsedRealtime;

    private static final Map<String, List<Stage>> sStages = new LinkedHashMap<String, List<Stage>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<Stage>> eldest) {
            return size() > MAX_VIDEOS;
        }
    };

    // Keys of the warm-up stages already attached to a video, so that each is attached only once.
    private static final Map<String, Set<String>> sWarmUpShown = new LinkedHashMap<String, Set<String>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Set<String>> eldest) {
            return size() > MAX_VIDEOS;
        }
    };

    /**
     * depth is the depth the next span begun on this trace will get. begin increments it and
     * Span.end resets it to the ending span's own depth.
     */
    private static final class Trace {
        final String videoId;
        final String mark;
        int depth;

        Trace(String videoId, String mark) {
            this.videoId = videoId;
            this.mark = mark;
        }

        /**
         * The caption, with the trace's mark appended when it has one.
         */
        String withMark(String detail) {
            if (mark == null) {
                return detail;
            }

            // For example, with mark "ahead", the detail "cached" becomes "cached, ahead" and a
            // null detail becomes just "ahead".
            return detail == null ? mark : detail + ", " + mark;
        }
    }

    private static final ThreadLocal<Trace> sTrace = new ThreadLocal<>();

    // Spans not yet ended, across all threads.
    private static final List<Span> sOpenSpans = new ArrayList<>();

    // Returned when the thread has no trace: ending it does nothing.
    private static final Span NO_SPAN = new Span(null, null, 0, 0);

    private FetchStages() {
    }

    /**
     * Start a trace for the video on the current thread, replacing any previous one, and open its
     * top "fetch" span.
     */
    public static Span open(String videoId) {
        // A null id leaves any trace already set on the thread in place.
        if (videoId == null) {
            return NO_SPAN;
        }

        // Installing a new trace does not drop the old trace's open spans. Only close, a fork's
        // exit, the end of a warm-up run, or ending each span removes them.
        sTrace.set(new Trace(videoId, null));

        return begin("fetch");
    }

    /**
     * Runs work, possibly on another thread, under a copy of the trace position that was current when
     * the fork was taken. Its stages carry the {@link #AHEAD} mark.
     */
    public static final class Fork {
        private final String mVideoId;
        private final int mDepth;

        private Fork(String videoId, int depth) {
            mVideoId = videoId;
            mDepth = depth;
        }

        /**
         * An untraced fork runs the work directly. Otherwise it installs a fresh trace at the
         * captured depth with the AHEAD mark, so the work's stages nest under the span open at
         * fork time. Afterwards it drops the spans the work left open and restores the thread's
         * previous trace, or clears it, even when the work throws.
         */
        public <T> T run(Timed<T> work) {
            if (mVideoId == null) {
                return work.run();
            }

            Trace previous = sTrace.get();

            // A separate Trace object keeps depth changes made by the forked work off the forking
            // thread's trace, while both write under the same video id.
            Trace trace = new Trace(mVideoId, AHEAD);
            trace.depth = mDepth;
            sTrace.set(trace);

            try {
                return work.run();
            } finally {
                removeOpenSpans(trace);
                if (previous != null) {
                    sTrace.set(previous);
                } else {
                    sTrace.remove();
                }
            }
        }
    }

    /**
     * Capture the current thread's trace position. Without a trace, the fork runs work untraced.
     */
    public static Fork fork() {
        // Only the video id and depth are captured, so the fork can run later or on another
        // thread.
        Trace trace = sTrace.get();

        return trace == null ? new Fork(null, 0) : new Fork(trace.videoId, trace.depth);
    }

    /**
     * Run warm-up work under its own trace, keeping only the latest warm-up's stages.
     */
    public static void runWarmUp(Runnable warmUp) {
        // Already traced: the warm-up nests into the current trace
        if (sTrace.get() != null) {
            // The warm-up stages then go to the caller's video instead of the warm-up key.
            warmUp.run();
            return;
        }

        synchronized (FetchStages.class) {
            sStages.remove(WARM_UP_KEY); // keep only the last warm-up
        }

        // Depth starts at 0, no mark is set, and no top "fetch" span is begun, unlike open.
        Trace trace = new Trace(WARM_UP_KEY, null);
        sTrace.set(trace);
        try {
            warmUp.run();
        } finally {
            // Clear the trace even when the warm-up throws, so that the thread doesn't keep it.
            removeOpenSpans(trace);
            sTrace.remove();
        }
    }

    /**
     * End the current thread's trace and drop its open spans.
     */
    public static void close() {
        // The thread's trace is cleared first. A span from this trace that is ended later still
        // records its stage, because end never checks whether its trace is current.
        Trace trace = sTrace.get();

        sTrace.remove();

        if (trace != null) {
            removeOpenSpans(trace);
        }
    }

    /**
     * The new span takes the current depth, and the depth is then raised, so spans begun before it
     * ends become its children. For example, after open, "fetch" is at depth 0 and begin("player")
     * is at 1. Ending "player" resets the depth to 1, so the next begin is a sibling at 1.
     */
    public static Span begin(String name) {
        Trace trace = sTrace.get();

        if (trace == null) {
            return NO_SPAN;
        }

        Span span = new Span(trace, name, trace.depth, sClock.now());

        trace.depth++;

        addOpenSpan(span);

        return span;
    }

    /**
     * The nested try ends the span exactly once on every path. A RuntimeException ends it with the
     * exception's simple class name as the detail, while any other Throwable ends it with a null
     * detail. The given detail is used only on success.
     */
    public static <T> T time(String name, String detail, Timed<T> block) {
        Span span = begin(name);

        String error = null;
        T result;

        try {
            try {
                result = block.run();
            } catch (RuntimeException e) {
                error = e.getClass().getSimpleName();
                throw e;
            }
        } catch (Throwable e) {
            span.end(error);
            throw e;
        }

        span.end(detail);

        return result;
    }

    /**
     * Records a stage of near-zero length at the current depth; the depth is unchanged afterwards.
     */
    public static void mark(String name, String detail) {
        begin(name).end(detail);
    }

    /**
     * Uses decimal units. 1_500_000 gives "1.5 MB" and 999_499 gives "999 KB", while 999_600
     * rounds to "1000 KB" because the MB branch starts only at one million bytes.
     */
    public static String formatBytes(long bytes) {
        return bytes >= 1_000_000
                ? String.format(Locale.US, "%.1f MB", bytes / 1_000_000f)
                : String.format(Locale.US, "%d KB", Math.round(bytes / 1_000f));
    }

    /**
     * Matches a detail that is exactly "warm-up" or ends with ", warm-up", as when a mark or other
     * text comes before it.
     */
    private static boolean isWarmUpWait(String detail) {
        return detail != null && (detail.equals(WARM_UP) || detail.endsWith(", " + WARM_UP));
    }

    /**
     * A timed stage that stays open until {@link #end} is called.
     */
    public static final class Span {
        private final Trace mTrace;
        private final String mName;
        private final int mDepth;
        private final long mStartMs;
        private boolean mIsEnded;

        /**
         * Volatile because describe may be called by the working thread while peek reads the value
         * from another thread.
         */
        private volatile String mOpenDetail;

        private Span(Trace trace, String name, int depth, long startMs) {
            mTrace = trace;
            mName = name;
            mDepth = depth;
            mStartMs = startMs;
        }

        /**
         * Detail shown while the span is still open.
         */
        public void describe(String detail) {
            mOpenDetail = detail;
        }

        /**
         * Ends the span once; later calls do nothing.
         */
        public void end(String detail) {
            if (mTrace == null || mIsEnded) {
                return;
            }

            mIsEnded = true;

            // Restoring this span's own depth makes the next begin a sibling, even if spans nested
            // inside this one were never ended.
            mTrace.depth = mDepth;

            long endMs = sClock.now();

            boolean isWarmUpWait = isWarmUpWait(detail);
            // The warm-up's own trace doesn't need the warm-up mark
            boolean isOwnWarmUp = WARM_UP_KEY.equals(mTrace.videoId);

            // On the warm-up's own trace the mark is stripped: "x, warm-up" becomes "x" and
            // "warm-up" becomes null.
            if (isWarmUpWait && isOwnWarmUp) {
                detail = withoutWarmUp(detail);
            }

            // Passing the span lets add drop it from the open list and store its stage under one
            // lock.
            add(mTrace.videoId, new Stage(mName, mTrace.withMark(detail), mDepth, mStartMs, endMs), this);

            // The warm-up stages are attached one level below the wait, inside its time bounds.
            if (isWarmUpWait && !isOwnWarmUp) {
                addWarmUpStages(mTrace, mDepth + 1, mStartMs, endMs);
            }
        }
    }

    /**
     * Attach the warm-up stages to the wait that ended on this trace.
     *
     * <p>Only stages overlapping the wait are taken, clipped to its bounds, each at most once per video.
     */
    private static synchronized void addWarmUpStages(Trace trace, int depth, long waitStartMs, long waitEndMs) {
        Set<String> shown = sWarmUpShown.get(trace.videoId);

        if (shown == null) {
            shown = new HashSet<>();
            sWarmUpShown.put(trace.videoId, shown);
        }

        for (Stage stage : peek(WARM_UP_KEY)) {
            // A warm-up stage still open is treated as ending when the wait ended.
            long endMs = stage.isOpen() ? waitEndMs : stage.endMs;

            // Skips stages that started after the wait ended or ended before it began; touching
            // endpoints still count. For example, with a wait from 100 to 500, a stage from 50 to
            // 120 is kept as 100 to 120, while one from 510 to 600 is skipped.
            if (stage.startMs > waitEndMs || endMs < waitStartMs) {
                continue;
            }

            // Name, depth and start identify a warm-up stage, so a later wait that overlaps the
            // same stage does not add it twice. This includes a stage first attached while it was
            // still open.
            String key = stage.name + "@" + stage.depth + "@" + stage.startMs;
            if (!shown.add(key)) {
                continue;
            }

            // The detail gets the warm-up mark, and withMark then appends the trace's own mark,
            // for example "x, warm-up, ahead".
            String detail = stage.detail == null ? WARM_UP : stage.detail + ", " + WARM_UP;

            // Adding the wait's child depth to the stage's own depth keeps the warm-up's nesting
            // intact under the wait.
            add(trace.videoId, new Stage(stage.name, trace.withMark(detail),
                    depth + stage.depth, Math.max(stage.startMs, waitStartMs), Math.min(endMs, waitEndMs)));
        }
    }

    /**
     * Like {@link #addWarmUpStages}, for a wait that is still open: warm-up stages that are open or
     * ended after the wait began are listed under it, keeping their own end.
     */
    private static void addOpenWarmUpStages(List<Stage> stages, Span wait) {
        // Only the start is clipped to the wait's start, and stages that ended keep their real
        // end. sWarmUpShown is neither checked nor updated, so these rows appear only in peek's
        // result.
        for (Stage stage : peek(WARM_UP_KEY)) {
            if (stage.isOpen() || stage.endMs >= wait.mStartMs) {
                String detail = stage.detail == null ? WARM_UP : stage.detail + ", " + WARM_UP;

                stages.add(new Stage(stage.name, wait.mTrace.withMark(detail),
                        wait.mDepth + 1 + stage.depth,
                        Math.max(stage.startMs, wait.mStartMs),
                        stage.endMs));
            }
        }
    }

    /**
     * Strip the trailing warm-up mark from a detail; null when nothing else is left.
     */
    private static String withoutWarmUp(String detail) {
        // Precondition: isWarmUpWait(detail) is true. The cut removes ", " plus the mark, which is
        // two characters more than WARM_UP.
        return detail.equals(WARM_UP) ? null : detail.substring(0, detail.length() - WARM_UP.length() - 2);
    }

    private static synchronized void addOpenSpan(Span span) {
        sOpenSpans.add(span);
    }

    /**
     * Walking backwards keeps the remaining indices valid as entries are removed. Traces are
     * compared by identity, so a fork's exit removes only that fork's spans.
     */
    private static synchronized void removeOpenSpans(Trace trace) {
        for (int i = sOpenSpans.size() - 1; i >= 0; i--) {
            if (sOpenSpans.get(i).mTrace == trace) {
                sOpenSpans.remove(i);
            }
        }
    }

    /**
     * Remember the timed stage and give up the open one as one piece: a reader must never see the
     * same span twice.
     */
    private static synchronized void add(String videoId, Stage stage, Span open) {
        // Span does not override equals, so this removes exactly this span object.
        sOpenSpans.remove(open);
        add(videoId, stage);
    }

    private static synchronized void add(String videoId, Stage stage) {
        List<Stage> stages = sStages.get(videoId);

        if (stages == null) {
            stages = new ArrayList<>();
            sStages.put(videoId, stages);
        }

        if (stages.size() < MAX_STAGES) {
            stages.add(stage);
        }
    }

    /**
     * Number of warm-up stages recorded so far: an offset for {@link #describeWarmUp}.
     */
    public static synchronized int countWarmUpStages() {
        // Stages are appended as they end, so this count marks where later warm-up stages will
        // begin in the stored list. runWarmUp drops the list at the start of each run, so the
        // count applies only to the current run.
        List<Stage> stages = sStages.get(WARM_UP_KEY);

        return stages == null ? 0 : stages.size();
    }

    /**
     * The warm-up stages recorded from {@code fromIndex} on, in start order, at most
     * {@link #MAX_DESCRIBED_STAGES} of them:
     * <pre>fetch (detail) 0.3 s, fetch 0.5 s, 31 more</pre>
     *
     * <p>Null when there are none.
     */
    public static synchronized String describeWarmUp(int fromIndex) {
        List<Stage> stages = sStages.get(WARM_UP_KEY);

        if (stages == null || stages.size() <= fromIndex) {
            return null;
        }

        // The stored list is copied before sorting, so its end order, which fromIndex counts by,
        // stays unchanged.
        List<Stage> warmUpStages = new ArrayList<>(stages.subList(fromIndex, stages.size()));
        Collections.sort(warmUpStages, (a, b) -> a.startMs != b.startMs
                ? Long.compare(a.startMs, b.startMs) : Integer.compare(a.depth, b.depth));

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < warmUpStages.size() && i < MAX_DESCRIBED_STAGES; i++) {
            Stage stage = warmUpStages.get(i);

            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append(stage.name);

            if (stage.detail != null) {
                sb.append(" (").append(stage.detail).append(')');
            }

            // For example, a stage lasting 340 ms shows as "0.3 s". Only ended stages are stored
            // under the warm-up key, so endMs is never OPEN here.
            sb.append(String.format(Locale.US, " %.1f s", (stage.endMs - stage.startMs) / 1_000f));
        }

        // For example, 39 stages from fromIndex on give 8 entries followed by ", 31 more".
        if (warmUpStages.size() > MAX_DESCRIBED_STAGES) {
            sb.append(", ").append(warmUpStages.size() - MAX_DESCRIBED_STAGES).append(" more");
        }

        return sb.toString();
    }

    /**
     * Remove and return the recorded stages of a video, in start order.
     */
    public static synchronized List<Stage> take(String videoId) {
        // The video's warm-up dedupe set is dropped with its stages, so a new fetch can attach
        // warm-up stages again. Open spans of the video are left in the open list.
        List<Stage> stages = videoId == null ? null : sStages.remove(videoId);

        sWarmUpShown.remove(videoId);

        if (stages == null) {
            return Collections.emptyList();
        }

        List<Stage> result = new ArrayList<>(stages);

        // Ties on start time put the shallower stage first, so a parent precedes a child that
        // began in the same millisecond.
        Collections.sort(result, (a, b) -> a.startMs != b.startMs
                ? Long.compare(a.startMs, b.startMs) : Integer.compare(a.depth, b.depth));

        return Collections.unmodifiableList(result);
    }

    /**
     * What has been traced so far for a video, in start order: the finished stages and the spans
     * which are still open, plus the warm-up stages under an open wait on the warm-up.
     */
    public static synchronized List<Stage> peek(String videoId) {
        List<Stage> stages = new ArrayList<>();

        List<Stage> finished = videoId == null ? null : sStages.get(videoId);

        if (finished != null) {
            stages.addAll(finished);
        }

        List<Stage> warmUpStages = new ArrayList<>();

        for (Span span : sOpenSpans) {
            if (span.mTrace == null || !span.mTrace.videoId.equals(videoId)) {
                continue;
            }

            String detail = span.mOpenDetail;

            // An open span is shown with its live describe() detail and an end of OPEN.
            stages.add(new Stage(span.mName, span.mTrace.withMark(detail), span.mDepth, span.mStartMs, Stage.OPEN));

            // An open wait on the warm-up shows the warm-up's stages under it
            if (isWarmUpWait(detail) && !WARM_UP_KEY.equals(videoId)) {
                // Runs under the class lock already held, so the nested peek of the warm-up key
                // sees the same state.
                addOpenWarmUpStages(warmUpStages, span);
            }
        }

        stages.addAll(warmUpStages);

        // Finished stages, open spans and warm-up rows are merged into one timeline by start, then
        // by depth.
        Collections.sort(stages, (a, b) -> a.startMs != b.startMs
                ? Long.compare(a.startMs, b.startMs) : Integer.compare(a.depth, b.depth));

        return Collections.unmodifiableList(stages);
    }

    /**
     * The ThreadLocal is cleared only for the calling thread.
     */
    static synchronized void resetForTesting(Clock clock) {
        sOpenSpans.clear();
        sStages.clear();
        sWarmUpShown.clear();
        sTrace.remove();
        sClock = clock == null ? SystemClock::elapsedRealtime : clock;
    }

    @FunctionalInterface
    public interface Timed<T> {
        T run();
    }

    /**
     * Mark of the stages of work run through a {@link Fork}.
     */
    static final String AHEAD = "ahead";

    public static final class Stage {
        /**
         * {@link #endMs} of a stage that has not ended yet.
         */
        public static final long OPEN = -1;

        public final String name;
        public final String detail;
        public final int depth;
        /**
         * Milliseconds from some point in the past: only differences make sense.
         */
        public final long startMs;
        /**
         * {@link #OPEN} while the span has not ended.
         */
        public final long endMs;

        public Stage(String name, String detail, int depth, long startMs, long endMs) {
            this.name = name;
            this.detail = detail;
            this.depth = depth;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        public boolean isOpen() {
            return endMs == OPEN;
        }
    }
}
