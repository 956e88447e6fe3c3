/*
 * Keeps the last MAX_RUNS warm-up runs, each with its timed steps, in a static list for the stats
 * screen. begin opens a run and returns a Recorder, whose beginStep appends an open Step and
 * returns a StepRecorder bound to that step's index. Ending a step replaces the immutable Step at
 * that index, and ending a run sets its end time once. All reads and writes lock on the class.
 * snapshot copies every run and its step list, so callers get a fixed picture.
 */
package com.dortevo.youtubeapi.videoinfo.V2;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The last few warm-up runs, each with its timed steps, for the stats screen.
 */
public final class WarmUps {
    /**
     * Shares its value with FetchStages.Stage.OPEN, so open markers from both classes compare
     * equal.
     */
    public static final long OPEN = FetchStages.Stage.OPEN;

    // Replaceable in tests.
    interface Clock { long now(); }

    static Clock sClock = SystemClock::elapsedRealtime;

    /**
     * How many runs are kept; older ones are dropped.
     */
    static final int MAX_RUNS = 4;

    public static final class Step {
        public final String name;
        public final long startMs;
        /**
         * {@link #OPEN} while the step has not ended.
         */
        public final long endMs;
        /**
         * The result given when the step ended; null while it is open.
         */
        public final String result;
        /**
         * Extra detail given when the step ended; may be null.
         */
        public final String detail;

        public Step(String name, long startMs, long endMs, String result) {
            this(name, startMs, endMs, result, null);
        }

        public Step(String name, long startMs, long endMs, String result, String detail) {
            this.name = name;
            this.startMs = startMs;
            this.endMs = endMs;
            this.result = result;
            this.detail = detail;
        }

        public boolean isOpen() {
            return endMs == OPEN;
        }
    }

    public static final class Run {
        public final long startMs;
        public final long endMs;
        /**
         * In the order the steps were started.
         */
        public final List<Step> steps;

        public Run(long startMs, long endMs, List<Step> steps) {
            this.startMs = startMs;
            this.endMs = endMs;
            // snapshot always passes a fresh copy, so steps added to the run later never show up
            // in a Run.
            this.steps = Collections.unmodifiableList(steps);
        }

        public boolean isOpen() {
            return endMs == OPEN;
        }
    }

    private static final class MutableRun {
        final long startMs;
        /**
         * A run stays open until Recorder.end is called.
         */
        long endMs = OPEN;
        final List<Step> steps = new ArrayList<>();

        MutableRun(long startMs) {
            this.startMs = startMs;
        }
    }

    private static final List<MutableRun> sRuns = new ArrayList<>();

    private WarmUps() {
    }

    /**
     * Open a run: every step started through the returned handle belongs to it.
     */
    public static synchronized Recorder begin() {
        MutableRun run = new MutableRun(sClock.now());

        sRuns.add(run);

        // The oldest runs are dropped first. A Recorder of a dropped run still writes to its
        // MutableRun, but that run no longer appears in snapshot.
        while (sRuns.size() > MAX_RUNS) {
            sRuns.remove(0);
        }

        return new Recorder(run);
    }

    /**
     * Copies of the kept runs, oldest first.
     */
    public static synchronized List<Run> snapshot() {
        List<Run> result = new ArrayList<>();

        for (MutableRun run : sRuns) {
            result.add(new Run(run.startMs, run.endMs, new ArrayList<>(run.steps)));
        }

        return Collections.unmodifiableList(result);
    }

    public static final class Recorder {
        private final MutableRun mRun;

        private Recorder(MutableRun run) {
            mRun = run;
        }

        /**
         * Start a step of the run: the returned handle ends it once.
         */
        public StepRecorder beginStep(String name) {
            synchronized (WarmUps.class) {
                // Steps are never removed from a run, so the index handed to the StepRecorder
                // stays valid.
                mRun.steps.add(new Step(name, sClock.now(), OPEN, null));

                return new StepRecorder(mRun, mRun.steps.size() - 1);
            }
        }

        /**
         * Ends the run; later calls do nothing.
         */
        public void end() {
            synchronized (WarmUps.class) {
                // Only the first call sets the end time.
                if (mRun.endMs == OPEN) {
                    mRun.endMs = sClock.now();
                }
            }
        }
    }

    public static final class StepRecorder {
        private final MutableRun mRun;
        private final int mIndex;

        private StepRecorder(MutableRun run, int index) {
            mRun = run;
            mIndex = index;
        }

        public void end(String result) {
            end(result, null);
        }

        /**
         * Closed under the lock, so that begin, end and {@link WarmUps#snapshot} can't interleave.
         */
        public void end(String result, String detail) {
            synchronized (WarmUps.class) {
                Step step = mRun.steps.get(mIndex);

                // Only the first end sets the end time, result and detail; later calls leave the
                // step as it is.
                if (step.isOpen()) {
                    mRun.steps.set(mIndex, new Step(step.name, step.startMs, sClock.now(), result, detail));
                }
            }
        }
    }

    /**
     * Restores the system clock as well as dropping every run.
     */
    static synchronized void resetForTesting() {
        sRuns.clear();
        sClock = SystemClock::elapsedRealtime;
    }
}
