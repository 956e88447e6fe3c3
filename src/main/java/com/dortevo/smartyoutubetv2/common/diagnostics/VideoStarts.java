/*
 * Times one video start at a time in static state: start creates a Timer of top-level groups with
 * nested stages, and later fetcher, player and display callbacks find it, by video id or as the
 * current one, to open, close or annotate groups. A start ends in finish once playback begins or
 * is found paused, or in abandon when it is replaced, unplayable or overdue; both build a
 * VideoStart timed from t0, log its graph and pass it to the recorder and the listener. A
 * main-looper deadline and a lazy check in getTimer give up overdue starts. The swappable static
 * clocks and sources are restored by resetForTesting.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererReadiness;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.youtubeapi.videoinfo.V2.FetchStages;
import com.dortevo.youtubeapi.videoinfo.V2.WarmUps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stopwatch for the journey from a start (or a reload) to the first frame on screen.
 * It is started in {@link #start}, marked by the player and the fetcher along the way, and is finished once
 * the video plays, is paused, or is given up after {@link #MAX_START_MS}.
 */
public final class VideoStarts {
    /** The more chunk stages are only shown once this much time has passed after the first frame. */
    static final long AFTER_FRAME_MIN_MS = 200L;
    /**
     * Package prefix a stack frame must have before describeSeekCaller will name it as the caller
     * of a seek.
     */
    private static final String APP_PACKAGE = "com.dortevo.smartyoutubetv2.";
    static final String DETAIL_FAILED = "failed";
    static final String DETAIL_GOING = "still going";
    private static final String DETAIL_LOADING = "still loading";
    private static final String DETAIL_RETRY = "retry";
    private static final String FETCH = "fetch";
    static final String LOG_TAG = "VideoStart";
    /**
     * A "cold_intent" start is timed from the process start only when it comes within this many ms
     * of it; later than that, it counts as a plain "intent".
     */
    static final long MAX_COLD_START_MS = 30000L;
    /** Max length of a single logcat message of the start graph. */
    private static final int MAX_LOG_ENTRY = 3000;
    /**
     * Caps how many display reports one mode switch collects; later reports are dropped.
     */
    private static final int MAX_MODE_REPORTS = 3;
    /**
     * How many finished starts sPlayed keeps for onFrames; the oldest entry is evicted first.
     */
    private static final int MAX_PLAYED = 4;
    /**
     * A reload of a given-up video counts as a recovery only within this many ms of the given-up
     * start's t0.
     */
    static final long MAX_RECOVERY_MS = 600000L;
    /**
     * Caps the seek rows that one start records.
     */
    static final int MAX_SEEKS = 10;
    /**
     * Deadline measured from t0 after which a start is given up, both by the posted sGiveUp and by
     * the lazy check in getTimer.
     */
    static final long MAX_START_MS = 15000L;
    /**
     * Number of later starts that keep showing warm-ups after the first start of the run, while
     * some warm-up is still open.
     */
    private static final int MAX_WARM_UP_FOLLOW_UPS = 3;
    /**
     * Abandoned starts younger than this are only logged, not recorded, except when the outcome is
     * "unplayable" or "upcoming".
     */
    static final long MIN_ABANDONED_MS = 2000L;
    /** Nested open steps shorter than this are not shown. */
    private static final long MIN_INNER_STEP_MS = 2L;
    public static final String MODE_SWITCH_REPORTED = "reported";
    public static final String MODE_SWITCH_TIMED_OUT = "timed out";
    /**
     * Queue wait from which the queue row also carries the load that was described when the fetch
     * began.
     */
    private static final long QUEUE_LOAD_MS = 500L;
    /**
     * Formats whose age exceeds the fetch duration by at least this much are shown as reused.
     */
    private static final long REUSED_MIN_MS = 1000L;
    static final String STAGE_APP_START = "app start";
    static final String STAGE_AUDIO_INIT_AGAIN = "audio init chunk again";
    static final String STAGE_AUDIO_INIT_CHUNK = "audio init chunk";
    static final String STAGE_AUDIO_NOT_READY = "audio not ready";
    static final String STAGE_BUFFERING = "buffering";
    public static final String STAGE_CENSORED_WORDS = "censored words";
    static final String STAGE_CONNECT = "connect";
    public static final String STAGE_CONTROLLER = "controller";
    public static final String STAGE_END_SCREEN = "end screen";
    static final String STAGE_ENGINE_RESTART = "engine restart";
    static final String STAGE_FIRST_AUDIO_CHUNK = "first audio chunk";
    static final String STAGE_FIRST_FRAME = "first frame";
    static final String STAGE_FIRST_VIDEO_CHUNK = "first video chunk";
    static final String STAGE_FORMATS = "formats";
    static final String STAGE_LOADING_HELD = "loading held";
    static final String STAGE_LOAD_ERROR = "load error";
    public static final String STAGE_MEDIA_SOURCE = "media source";
    static final String STAGE_MODE_SWITCH = "display mode switch";
    static final String STAGE_MORE_AUDIO_CHUNKS = "more audio chunks";
    static final String STAGE_MORE_VIDEO_CHUNKS = "more video chunks";
    static final String STAGE_OPEN = "open";
    static final String STAGE_OPENING = "opening";
    static final String STAGE_PLAYER_SCREEN = "player screen";
    static final String STAGE_PROTECTION = "protection";
    static final String STAGE_QUEUE = "queue";
    static final String STAGE_RECOVERY = "recovery";
    static final String STAGE_RESPONSE = "response";
    static final String STAGE_REUSED = "reused";
    static final String STAGE_SEEK = "seek";
    static final String STAGE_SERVER_BACKOFF = "server backoff";
    static final String STAGE_SERVER_HOLD = "server hold";
    public static final String STAGE_SOURCE_CHANGED = "source changed";
    static final String STAGE_TO_PLAYER = "to the player";
    static final String STAGE_TO_POSITION = "to the position";
    static final String STAGE_VIDEO_DECODER = "video decoder";
    static final String STAGE_VIDEO_INIT_AGAIN = "video init chunk again";
    static final String STAGE_VIDEO_INIT_CHUNK = "video init chunk";
    static final String STAGE_VIDEO_NOT_READY = "video not ready";
    private static final String TAG = "VideoStarts";
    /**
     * Application context kept by init; without it, save, saveFrames, getEffectiveEngine and
     * getState do nothing or return null.
     */
    private static Context sContext;
    /**
     * Set by the first start of the process and cleared only by resetForTesting, so only that
     * start is isFirstOfRun and may be timed from the process start.
     */
    private static boolean sHasStarted;
    private static Listener sListener;
    /** Nesting depth of {@link #timeOpenValue} */
    private static int sOpenStepDepth;
    /** The video whose start gave up, so that its reload is timed as a recovery. */
    private static String sRecoveryId;
    /**
     * Counts recovery reloads since the last give-up; abandon resets it to 0 on "gave_up", and
     * finish quotes it in the recovery stage detail.
     */
    private static int sRecoveryReloads;
    /** The video which has just finished its start, so that its reload is timed too. */
    private static String sReloadableId;
    /**
     * The one running measurement, or null; start, finish, abandon and cancel replace or clear it.
     */
    private static Timer sTimer;
    /**
     * Remaining starts after the first of the run that still show warm-ups; build sets it and
     * counts it down.
     */
    private static int sWarmUpFollowUps;
    /** Indexed by {@link #chunkOf}. */
    private static final String[] CHUNK_STAGES = {
            STAGE_VIDEO_INIT_CHUNK, STAGE_AUDIO_INIT_CHUNK, STAGE_FIRST_VIDEO_CHUNK, STAGE_FIRST_AUDIO_CHUNK};
    /**
     * Index 0 is video and 1 is audio, the same as the init chunk indices from chunkOf, so onLoad
     * passes the chunk index through unchanged.
     */
    private static final String[] INIT_AGAIN_STAGES = {STAGE_VIDEO_INIT_AGAIN, STAGE_AUDIO_INIT_AGAIN};
    /**
     * Index 0 is video and 1 is audio; onLoad maps the media chunk indices 2 and 3 onto these by
     * subtracting 2.
     */
    private static final String[] MORE_CHUNK_STAGES = {STAGE_MORE_VIDEO_CHUNKS, STAGE_MORE_AUDIO_CHUNKS};
    /** Methods a seek passes through on its way, which tell nothing about its caller. */
    private static final Set<String> SEEK_PASS_THROUGHS = new HashSet<>(Arrays.asList(
            "setPositionMs", "setResumePositionMs", "seekTo", "onSeek", "run", "handleMessage", "dispatchMessage"));
    /**
     * Monotonic clock behind every duration and offset; the wall clock below only dates a start.
     * Both are swappable for tests.
     */
    static Clock sClock = SystemClock::elapsedRealtime;
    static Clock sWallClock = System::currentTimeMillis;
    /**
     * Process start on the elapsed-realtime timebase, compared with sClock in start and
     * getSinceProcessStartMs; a value of 0 or less is treated as unknown.
     */
    static Clock sProcessStart = android.os.Process::getStartElapsedRealtime;
    /**
     * take consumes the fetcher's recorded stages for a video when formats arrive or fail; peek
     * reads them without consuming them, for snapshots of a fetch that is still running.
     */
    static FetchStageSource sFetchStages = new FetchStageSource() {
        @Override
        public List<FetchStages.Stage> take(String videoId) {
            return FetchStages.take(videoId);
        }

        @Override
        public List<FetchStages.Stage> peek(String videoId) {
            return FetchStages.peek(videoId);
        }
    };
    static Scheduler sScheduler = new HandlerScheduler();
    /**
     * A single shared Runnable instance, so that cancel removes exactly the callback that schedule
     * posted.
     */
    private static final Runnable sGiveUp = VideoStarts::giveUp;
    static EngineSource sEngine = VideoStarts::getEffectiveEngine;
    /**
     * Each source returns the stages that fall within a given time window; getBufferingExtras asks
     * them for the window from the prepare to now.
     */
    static LoadHoldSource sLoadHolds = LoadHolds::take;
    static LoadHoldSource sConnections = Connections::take;
    static LoadHoldSource sBackoffs = ServerBackoffs::take;
    static ProtectionSource sProtection = ProtectionStatuses::take;
    static LoadHoldSource sLoadErrors = LoadErrors::take;
    static LoadHoldSource sRendererWaits = RendererWaits::take;
    /**
     * record calls this after logging; the default saves into VideoStartLog only when init kept a
     * context.
     */
    static Recorder sRecorder = VideoStarts::save;
    static FramesRecorder sFramesRecorder = VideoStarts::saveFrames;
    static WarmUpSource sWarmUps = WarmUps::snapshot;
    static StateSource sState = VideoStarts::getState;
    /** Recently played videos and the wall clock time of their start, oldest first. */
    private static final LinkedHashMap<String, Long> sPlayed = new LinkedHashMap<>();
    /**
     * t0 of the start that gave up, on the sClock timebase; onReload measures the recovery window
     * from it.
     */
    private static long sRecoveryFromMs = -1L;
    /**
     * Process-wide chunk flags, reset on every prepare even when no start is being timed, so
     * isOneTrackStuck still works after a start has finished.
     */
    private static final boolean[] sIsChunkStarted = new boolean[CHUNK_STAGES.length];
    private static final boolean[] sIsChunkDone = new boolean[CHUNK_STAGES.length];
    /**
     * Time of the last onPrepare; loads that started before it set neither flag array.
     */
    private static long sPreparedMs = -1L;

    private VideoStarts() {
    }

    /**
     * Must run before the first start for save, saveFrames and getState to have a context; it also
     * hooks the backoff, protection and renderer listeners that feed the buffering extras.
     */
    public static void init(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext();
        }

        SabrStream.setBackoffListener(ServerBackoffs::onBackoff);
        SabrStream.setProtectionStatusListener(ProtectionStatuses::onStatus);
        RendererReadiness.setListener(RendererWaits::onReadiness);
        Plays.init(context);
    }

    public static void setListener(Listener listener) {
        sListener = listener;
    }

    /**
     * Starts a measurement and abandons the previous one.
     *
     * @param trigger how the playback was invoked, {@code "cold_intent"} is timed from the process start
     */
    public static void start(String videoId, String trigger) {
        // Abandoning first means the previous start is recorded or logged with the outcome
        // "replaced", even when videoId is null and no new start follows.
        abandon("replaced");

        if (videoId == null) {
            return;
        }

        // A pending recovery only survives a start of the same video; a start of any other video
        // ends it.
        if (sRecoveryId != null && !sRecoveryId.equals(videoId)) {
            sRecoveryId = null;
        }

        long nowMs = sClock.now();
        boolean hasStarted = sHasStarted;
        boolean isFirstOfRun = !hasStarted;
        sHasStarted = true;
        long processStartMs = sProcessStart.now();

        String effectiveTrigger = trigger;
        long t0;
        // Example: a first start with the process started at 1000 and now at 4000 gets t0 1000 and
        // sinceT0 3000, so an app start row spans 1000 to 4000 and the give-up runs 12000 ms
        // later. A second cold intent, or one arriving 31 s after the process start, is relabelled
        // "intent" and timed from now.
        if ("cold_intent".equals(trigger)) {
            // Only the first start of a fresh process is timed from the process start
            if (!hasStarted && processStartMs > 0 && nowMs >= processStartMs
                    && nowMs - processStartMs <= MAX_COLD_START_MS) {
                t0 = processStartMs;
            } else {
                effectiveTrigger = "intent";
                t0 = nowMs;
            }
        } else {
            t0 = nowMs;
        }

        // The wall-clock ts is moved back by sinceT0 so that it dates t0 rather than this call;
        // sinceProcessStartMs is -1 when the process start is unknown or falls after t0.
        long sinceT0 = nowMs - t0;
        Timer timer = sTimer = new Timer(videoId, effectiveTrigger, t0, sWallClock.now() - sinceT0, isFirstOfRun,
                processStartMs > 0 && t0 >= processStartMs ? t0 - processStartMs : -1);

        if (t0 != nowMs) {
            Group row = timer.open(STAGE_APP_START, null, t0);
            row.endMs = nowMs;
        }

        // Cancels any pending deadline before posting the new one; the delay is clamped at 0 when
        // the app start has already used the whole budget.
        sScheduler.cancel(sGiveUp);
        sScheduler.schedule(sGiveUp, Math.max(0, MAX_START_MS - sinceT0));

        if (sListener != null) {
            sListener.onStart();
        }
    }

    public static void onReload(String videoId) {
        onReload(videoId, null);
    }

    /**
     * Starts a new timer only when nothing is being timed for this video and the video either just
     * finished its start or gave up within MAX_RECOVERY_MS. A video that just finished is never a
     * recovery, and all other reloads are ignored.
     */
    public static void onReload(String videoId, String reason) {
        if (videoId == null || getTimer(videoId) != null) {
            return;
        }

        boolean isRecovery = !videoId.equals(sReloadableId)
                && videoId.equals(sRecoveryId) && sClock.now() - sRecoveryFromMs <= MAX_RECOVERY_MS;

        if (videoId.equals(sReloadableId) || isRecovery) {
            // Clearing the id first means a further reload of the same video is timed only after
            // this new start finishes again.
            sReloadableId = null;
            start(videoId, "reload");
            if (sTimer != null) {
                sTimer.reason = reason;
                sTimer.isRecovery = isRecovery;
            }
            if (isRecovery) {
                // Counted after start, which leaves the count alone, so the recovery stage built
                // in finish reports which reload this is since the give-up.
                sRecoveryReloads++;
            }
        }
    }

    /**
     * Opens a player screen stage for this video unless one is already open, so repeated waits
     * keep the earliest start time.
     */
    public static void onEngineWait(String videoId) {
        Timer timer = getTimer(videoId);
        if (timer != null && timer.findOpen(STAGE_PLAYER_SCREEN) == null) {
            timer.open(STAGE_PLAYER_SCREEN, null, sClock.now());
        }
    }

    /**
     * An engine restart is opened only while no player screen stage is open, so the same wait is
     * not timed twice; it applies to whichever start is running, whatever its video.
     */
    public static void onEngineReleased() {
        Timer timer = getTimer();
        if (timer != null && timer.findOpen(STAGE_PLAYER_SCREEN) == null) {
            timer.open(STAGE_ENGINE_RESTART, null, sClock.now());
        }
    }

    /**
     * Closes the latest open stage of each of the two names, if any, with the same end time.
     */
    public static void onEngineInitialized() {
        Timer timer = getTimer();
        if (timer == null) {
            return;
        }

        long nowMs = sClock.now();
        timer.close(STAGE_PLAYER_SCREEN, nowMs);
        timer.close(STAGE_ENGINE_RESTART, nowMs);
    }

    public static void onFetch(String videoId) {
        Timer timer = getTimer(videoId);
        if (timer == null) {
            return;
        }

        long now = sClock.now();
        // A new fetch replaces the one still running
        Group replaced = timer.findOpen(STAGE_FORMATS);
        if (replaced != null) {
            replaced.endMs = now;
            replaced.detail = "replaced";
        }

        // Counts fetches for this start, so from the second fetch on the formats stage is marked
        // as a retry; the load is captured now so the queue detail can later show what was running
        // when the fetch was asked for.
        timer.fetches++;
        timer.fetchMs = now;
        timer.fetchLoad = RxHelper.describeLoad();
        timer.open(STAGE_FORMATS, timer.fetches > 1 ? DETAIL_RETRY : null, now);
    }

    /**
     * Formats without a known making time are never marked as reused.
     */
    public static void onFormats(String videoId, String client) {
        onFormats(videoId, client, 0);
    }

    /**
     * @param madeAtMs wall clock time the formats were made at, 0 when unknown
     */
    public static void onFormats(String videoId, String client, long madeAtMs) {
        // Ignored unless onFetch has run for this start, because the formats span starts at
        // fetchMs.
        Timer timer = getTimer(videoId);
        if (timer == null || timer.fetchMs < 0) {
            return;
        }

        long now = sClock.now();
        long fetchEndMs = closeFormats(timer, videoId, now, null);
        // The gap from the end of the last top-level fetch to now becomes a "to the player" child
        // of the latest formats stage; there is no such child when no fetch was recorded or it
        // ended exactly now.
        if (fetchEndMs >= 0 && now > fetchEndMs) {
            timer.findLast(STAGE_FORMATS).children
                    .add(new VideoStart.Stage(STAGE_TO_PLAYER, null, 1, fetchEndMs, now));
        }

        // ageMs is -1 when unknown. Example: formats made 5000 ms ago by a fetch that took 800 ms
        // give 5000 - 800 = 4200 >= REUSED_MIN_MS, so a "made 5s ago" mark is added; with ageMs -1
        // the difference is negative and nothing is added.
        long ageMs = madeAtMs > 0 ? sWallClock.now() - madeAtMs : -1;
        // Formats older than this fetch were reused from an earlier one
        if (ageMs - (now - timer.fetchMs) >= REUSED_MIN_MS) {
            timer.findLast(STAGE_FORMATS).children
                    .add(new VideoStart.Stage(STAGE_REUSED, "made " + formatAge(ageMs) + " ago", 1, now, now));
        }

        // The open stage runs from the formats until onPrepare closes it, and timeOpenValue nests
        // its steps inside it.
        timer.client = client;
        timer.open(STAGE_OPEN, null, now);
    }

    /**
     * Example: 45500 gives "45s", 75000 gives 75 s and so "1m15s", and 3723000 gives 3723 s, 62
     * min and so "1h02m", dropping the seconds.
     */
    static String formatAge(long ageMs) {
        long s = ageMs / 1_000;
        if (s < 60) {
            return s + "s";
        }

        long min = s / 60;
        if (min < 60) {
            return String.format(Locale.US, "%dm%02ds", min, s % 60);
        }

        return String.format(Locale.US, "%dh%02dm", min / 60, min % 60);
    }

    /**
     * doWhat always runs, even without a running start or an open stage; only the timing is
     * skipped then.
     */
    public static void timeOpenStep(String name, String detail, Runnable doWhat) {
        timeOpenValue(name, detail, () -> {
            doWhat.run();
            return null;
        });
    }

    /**
     * Times a step inside the open stage. Nested steps shorter than {@link #MIN_INNER_STEP_MS} are not shown.
     */
    public static <T> T timeOpenValue(String name, String detail, Step<T> doWhat) {
        Timer timer = getTimer();
        Group open = timer != null ? timer.findOpen(STAGE_OPEN) : null;
        // Without an open stage the step runs untimed and the nesting depth is left untouched.
        if (open == null) {
            return doWhat.run();
        }

        long startMs = sClock.now();
        long endMs;
        T result;
        // The depth is raised before running, so a nested timeOpenValue inside doWhat sees it and
        // records depth 2 or more.
        sOpenStepDepth++;
        try {
            result = doWhat.run();
        } finally {
            sOpenStepDepth--;
            endMs = sClock.now();
            // After the decrement, adding 1 gives back the depth this call ran at.
            int depth = sOpenStepDepth + 1;
            if (depth == 1 || endMs - startMs >= MIN_INNER_STEP_MS) {
                open.children.add(new VideoStart.Stage(name, detail, depth, startMs, endMs));
            }
        }

        return result;
    }

    /**
     * Marks the formats stage failed; an unplayable result also ends the start as "unplayable",
     * which abandon records however short the start was.
     */
    public static void onFormatsFailed(String videoId, boolean unplayable) {
        Timer timer = getTimer(videoId);
        if (timer == null || timer.fetchMs < 0) {
            return;
        }

        closeFormats(timer, videoId, sClock.now(), DETAIL_FAILED);

        if (unplayable) {
            abandon("unplayable");
        }
    }

    /**
     * @return the end of the last top level fetch, or -1 when there was none
     */
    private static long closeFormats(Timer timer, String videoId, long now, String detail) {
        // When no formats stage is open, for instance after an earlier onFormats or
        // onFormatsFailed closed it, one is opened from fetchMs so that the fetch stages still get
        // a parent.
        Group open = timer.findOpen(STAGE_FORMATS);
        if (open == null) {
            open = timer.open(STAGE_FORMATS, null, timer.fetchMs);
        }
        open.endMs = now;
        if (detail != null) {
            open.detail = detail;
        }

        List<FetchStages.Stage> rest = new ArrayList<>();
        long fetchStartMs = -1;
        long fetchEndMs = -1;
        // take consumes the recorded stages, so each lands under one formats stage only; stages
        // that began before this fetch or end after now are skipped, and having been taken they
        // are not shown later.
        for (FetchStages.Stage stage : sFetchStages.take(videoId)) {
            if (stage.startMs < timer.fetchMs || stage.endMs > now) {
                continue;
            }
            // Top-level "fetch" stages are merged into one span, from the earliest start to the
            // latest end, and are not shown themselves. Example: fetches at 1200..1900 and
            // 1500..2300 give 1200..2300. Every other stage becomes a child at depth 1 or deeper.
            if (stage.depth == 0 && FETCH.equals(stage.name)) {
                fetchStartMs = fetchStartMs < 0 ? stage.startMs : Math.min(fetchStartMs, stage.startMs);
                fetchEndMs = Math.max(fetchEndMs, stage.endMs);
            } else {
                rest.add(stage);
            }
        }

        // Example: fetchMs 1000 and a first fetch start at 1700 add a queue row 1000..1700 which,
        // lasting 700 ms, carries fetchLoad.
        if (fetchStartMs > timer.fetchMs) {
            open.children.add(new VideoStart.Stage(STAGE_QUEUE, getQueueDetail(timer, fetchStartMs, null), 1, timer.fetchMs, fetchStartMs));
        }

        for (FetchStages.Stage stage : rest) {
            open.children.add(new VideoStart.Stage(stage.name, stage.detail, Math.max(1, stage.depth), stage.startMs, stage.endMs));
            // isCached stays true once any consumed stage is named "cached".
            timer.isCached |= "cached".equals(stage.name);
        }

        return fetchEndMs;
    }

    /**
     * An upcoming video ends the start only when it is the video being timed.
     */
    public static void onUpcoming(String videoId) {
        if (getTimer(videoId) != null) {
            abandon("upcoming");
        }
    }

    /**
     * A null protocol ends the current start as "unplayable".
     */
    public static void onProtocol(String protocol) {
        Timer timer = getTimer();
        if (timer == null) {
            return;
        }
        if (protocol == null) {
            abandon("unplayable");
        } else {
            timer.protocol = protocol;
        }
    }

    public static void onPrepare() {
        onPrepare(null);
    }

    /**
     * The global chunk flags and sPreparedMs are reset first, even when no start is running.
     */
    public static void onPrepare(String engine) {
        Arrays.fill(sIsChunkStarted, false);
        Arrays.fill(sIsChunkDone, false);
        sPreparedMs = sClock.now();

        Timer timer = getTimer();
        if (timer == null) {
            return;
        }

        // An explicit engine wins; otherwise the effective network engine is looked up, which may
        // be null.
        timer.engine = engine == null ? sEngine.get() : engine;
        long now = sClock.now();
        timer.close(STAGE_OPEN, now);
        // A buffering stage from an earlier prepare is closed as "replaced", with its pending
        // extras copied in, because build only computes extras for the open one.
        Group buffering = timer.findOpen(STAGE_BUFFERING);
        if (buffering != null) {
            buffering.children.addAll(getBufferingExtras(timer, now));
            buffering.endMs = now;
            buffering.detail = "replaced";
        }
        timer.open(STAGE_BUFFERING, null, now);
        // Everything measured from the prepare starts over, so a second prepare restarts the
        // chunk, frame and play tracking; seeks, a running mode switch and the fetch data carry
        // over.
        timer.prepareMs = now;
        timer.firstFrameMs = -1;
        timer.playingMs = -1;
        timer.pausedMs = -1;
        timer.positionMs = -1;
        timer.video = null;
        timer.videoBitrateKbps = -1;
        Arrays.fill(timer.isChunkLoaded, false);
        Arrays.fill(timer.chunkLoadMs, -1);
        Arrays.fill(timer.initAgainLoads, 0);
        Arrays.fill(timer.initAgainBytes, 0);
        Arrays.fill(timer.moreChunkLoads, 0);
        Arrays.fill(timer.moreChunkBytes, 0);
        timer.hasVideoDecoder = false;
    }

    /**
     * Load times must be on the sClock timebase, since they are compared with the prepare times.
     */
    public static void onLoadStarted(boolean isInit, boolean isVideo, boolean isAudio, long startMs) {
        Timer timer = getTimer();
        int chunk = chunkOf(isInit, isVideo, isAudio);
        if (chunk >= 0 && startMs >= sPreparedMs) {
            sIsChunkStarted[chunk] = true;
        }
        // Only the first load of each kind started since the prepare is remembered, as the start
        // of its "still loading" row.
        if (timer != null && chunk >= 0 && timer.prepareMs >= 0 && startMs >= timer.prepareMs
                && timer.chunkLoadMs[chunk] < 0) {
            timer.chunkLoadMs[chunk] = startMs;
        }
    }

    public static void onLoad(boolean isInit, boolean isVideo, boolean isAudio, long startMs, long endMs, long bytes) {
        Timer timer = getTimer();
        int chunk = chunkOf(isInit, isVideo, isAudio);

        // The process-wide done flag is set before the timer checks, so isOneTrackStuck sees it
        // even when no start is running.
        if (chunk >= 0 && startMs >= sPreparedMs) {
            sIsChunkDone[chunk] = true;
        }

        if (timer == null || chunk < 0 || timer.prepareMs < 0 || startMs < timer.prepareMs) {
            return;
        }

        // Only the first load of each kind gets its own row; later init loads add to "init chunk
        // again" and later media loads add to "more chunks".
        if (timer.isChunkLoaded[chunk]) {
            if (isInit) {
                addInitAgain(timer, chunk, startMs, endMs, bytes);
            } else {
                // Media chunks follow the init chunks in CHUNK_STAGES
                addMoreChunk(timer, chunk - INIT_AGAIN_STAGES.length, startMs, endMs, bytes);
            }
            return;
        }

        timer.isChunkLoaded[chunk] = true;
        // Example: a first video init chunk of 2400 bytes becomes a "video init chunk" row with
        // the detail "2 KB".
        addToBuffering(timer, CHUNK_STAGES[chunk], formatBytes(bytes), startMs, endMs);
    }

    /**
     * Aggregates all later media chunks of one track into a single span from the earliest start to
     * the latest end, with a count and a byte sum in which negative sizes count as 0. Example:
     * loads at 100..300 of 1000 bytes and at 250..500 of -1 bytes give 2 loads, 100..500 and 1000
     * bytes.
     */
    private static void addMoreChunk(Timer timer, int index, long startMs, long endMs, long bytes) {
        if (timer.moreChunkLoads[index]++ == 0) {
            timer.moreChunkStartMs[index] = startMs;
            timer.moreChunkEndMs[index] = endMs;
        } else {
            timer.moreChunkStartMs[index] = Math.min(timer.moreChunkStartMs[index], startMs);
            timer.moreChunkEndMs[index] = Math.max(timer.moreChunkEndMs[index], endMs);
        }
        timer.moreChunkBytes[index] += Math.max(bytes, 0);
    }

    /**
     * The same aggregation for repeated init chunks, at index 0 for video and 1 for audio.
     */
    private static void addInitAgain(Timer timer, int index, long startMs, long endMs, long bytes) {
        if (timer.initAgainLoads[index]++ == 0) {
            timer.initAgainStartMs[index] = startMs;
            timer.initAgainEndMs[index] = endMs;
        } else {
            timer.initAgainStartMs[index] = Math.min(timer.initAgainStartMs[index], startMs);
            timer.initAgainEndMs[index] = Math.max(timer.initAgainEndMs[index], endMs);
        }
        timer.initAgainBytes[index] += Math.max(bytes, 0);
    }

    /**
     * One track still waits for its init or first chunk while the other track has its first chunk loaded.
     */
    public static boolean isOneTrackStuck() {
        // Example: the audio first chunk has loaded while the video init chunk started and never
        // finished, so the video track counts as stuck. Both flag arrays are process-wide and
        // reset only on prepare.
        return isTrackStuck(true) && sIsChunkDone[chunkOf(false, false, true)]
                || isTrackStuck(false) && sIsChunkDone[chunkOf(false, true, false)];
    }

    /**
     * A track is stuck when its init chunk or first media chunk started after the last prepare and
     * has not finished.
     */
    private static boolean isTrackStuck(boolean isVideo) {
        int init = chunkOf(true, isVideo, !isVideo);
        int first = chunkOf(false, isVideo, !isVideo);
        return (sIsChunkStarted[init] && !sIsChunkDone[init]) || (sIsChunkStarted[first] && !sIsChunkDone[first]);
    }

    /**
     * @param durationMs how long the decoder initialization took
     */
    public static void onDecoder(boolean isVideo, String codec, long durationMs) {
        Timer timer = getTimer();
        // Only the first video decoder after the prepare is shown; audio decoders are ignored.
        if (timer == null || timer.prepareMs < 0 || !isVideo || timer.hasVideoDecoder) {
            return;
        }

        long endMs = sClock.now();
        timer.hasVideoDecoder = true;
        // The start is rebuilt from the duration and clamped to the prepare. Example: prepare at
        // 5000, now 5300 and a duration of 500 give 5000..5300; a negative duration counts as 0.
        addToBuffering(timer, STAGE_VIDEO_DECODER, codec, Math.max(timer.prepareMs, endMs - Math.max(0, durationMs)), endMs);
    }

    /**
     * A switch that is already running keeps its start; a new switch drops the mode and the
     * reports of the last one.
     */
    public static void onModeSwitchStart() {
        Timer timer = getTimer();
        if (timer != null && timer.modeSwitchMs < 0) {
            timer.modeSwitchMs = sClock.now();
            timer.modeSwitchMode = null;
            timer.modeReports.clear();
        }
    }

    /**
     * Ignored unless a switch was started.
     */
    public static void onModeSwitchRequested(String modeSwitchMode) {
        Timer timer = getTimer();
        if (timer != null && timer.modeSwitchMs >= 0) {
            timer.modeSwitchMode = modeSwitchMode;
        }
    }

    public static void onDisplayModeReported(String mode, boolean matched) {
        Timer timer = getTimer();
        // Reports that arrive without a running switch or beyond MAX_MODE_REPORTS are dropped; ",
        // not it" marks a reported mode that did not match.
        if (timer != null && timer.modeSwitchMs >= 0 && timer.modeReports.size() < MAX_MODE_REPORTS) {
            timer.modeReports.add("display said " + mode + (matched ? "" : ", not it"));
        }
    }

    /**
     * Adds the switch row under buffering, or as a top-level stage before any prepare, and clears
     * modeSwitchMs so a later switch can start.
     */
    public static void onModeSwitchEnd(String report) {
        Timer timer = getTimer();
        if (timer != null && timer.modeSwitchMs >= 0) {
            addToBuffering(timer, STAGE_MODE_SWITCH, describeModeSwitch(timer, report), timer.modeSwitchMs, sClock.now());
            timer.modeSwitchMs = -1;
        }
    }

    /**
     * Example: requested mode M, report "timed out" and one unmatched display report R join as "to
     * M, timed out, display said R, not it"; the result is null when there is nothing to say.
     */
    private static String describeModeSwitch(Timer timer, String report) {
        List<String> parts = new ArrayList<>(timer.modeReports.size() + 2);
        if (timer.modeSwitchMode != null) {
            parts.add("to " + timer.modeSwitchMode);
        }
        if (report != null) {
            parts.add(report);
        }
        parts.addAll(timer.modeReports);
        return parts.isEmpty() ? null : TextUtils.join(", ", parts);
    }

    /**
     * Seek rows have zero length and are kept only between the prepare and the first frame, at
     * most MAX_SEEKS per start.
     */
    public static void onSeek(long positionMs) {
        Timer timer = getTimer();
        if (timer != null && timer.prepareMs >= 0 && timer.firstFrameMs < 0 && timer.seeks < MAX_SEEKS) {
            long now = sClock.now();
            timer.seeks++;

            String caller = describeSeekCaller(Thread.currentThread().getStackTrace());
            String detail = "to " + VideoStart.formatPosition(positionMs);
            addToBuffering(timer, STAGE_SEEK, caller != null ? detail + ", " + caller : detail, now, now);
        }
    }

    /**
     * Finds the first method of this app (outside of this class) that caused the seek, skipping the pass-through ones.
     */
    static String describeSeekCaller(StackTraceElement[] stack) {
        // Set once a setResumePositionMs frame has been passed, so that the caller found later, or
        // the bare result, is tagged as a resume.
        boolean isResume = false;
        // Frames are scanned from the top of the stack, innermost call first, so the closest app
        // method wins.
        for (StackTraceElement frame : stack) {
            String className = frame.getClassName();
            String methodName = frame.getMethodName();
            // Frames outside the app package, such as platform and library code, and frames of
            // this class or its inner classes are skipped.
            if (!className.startsWith(APP_PACKAGE) || className.startsWith(VideoStarts.class.getName())) {
                continue;
            }
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            // Drop the inner or anonymous class suffix
            int inner = simpleName.indexOf('$');
            // Only a suffix after a leading name is cut, so a simple name that begins with '$'
            // stays whole.
            if (inner > 0) {
                simpleName = simpleName.substring(0, inner);
            }
            // A caller inside a test class gives no caller at all, even when later frames would
            // give one.
            if (simpleName.endsWith("Test")) {
                return null;
            }
            // Example: app frames Foo$1.run, Bar.setResumePositionMs and Baz.load, from innermost
            // out, give "Baz.load, resume"; when only pass-throughs and lambdas appear, the result
            // is "resume" or null.
            if (!SEEK_PASS_THROUGHS.contains(methodName) && !methodName.startsWith("lambda$")) {
                return simpleName + "." + methodName + (isResume ? ", resume" : "");
            }
            isResume |= "setResumePositionMs".equals(methodName);
        }
        return isResume ? "resume" : null;
    }

    public static void onFirstFrame() {
        onFirstFrame(null);
    }

    /**
     * The first frame counts once per prepare; a later prepare resets firstFrameMs and lets it
     * count again.
     */
    public static void onFirstFrame(FirstFrame frame) {
        Timer timer = getTimer();
        if (timer == null || timer.prepareMs < 0 || timer.firstFrameMs >= 0) {
            return;
        }

        timer.firstFrameMs = sClock.now();
        if (frame != null) {
            timer.positionMs = frame.positionMs;
            timer.video = frame.video;
            timer.videoBitrateKbps = frame.videoBitrateKbps;
            // Frames skipped to reach the position are shown only if the skipping began after the
            // prepare, and the row runs up to the first frame.
            if (frame.skippedFrames > 0 && frame.skipStartMs >= timer.prepareMs) {
                addToBuffering(timer, STAGE_TO_POSITION, frame.skippedFrames + " frames", frame.skipStartMs,
                        timer.firstFrameMs);
            }
        }
        // Finishes only if playing was already seen, since needsFrame is true here.
        maybeFinish(timer, true);
    }

    /**
     * Keeps the time the player first sat ready but paused, which lets giveUp finish the start as
     * "paused" instead of giving up; any other state clears it, so a later pause starts anew.
     */
    public static void onPlayerState(boolean isReady, boolean playWhenReady) {
        Timer timer = getTimer();
        if (timer == null || timer.prepareMs < 0) {
            return;
        }

        if (isReady && !playWhenReady) {
            if (timer.pausedMs < 0) {
                timer.pausedMs = sClock.now();
            }
        } else {
            timer.pausedMs = -1;
        }
    }

    /**
     * @param needsFrame whether the start is finished only after the first frame too
     */
    public static void onPlaying(boolean needsFrame) {
        // Example: playing at 900 and the first frame at 1200 finish the start at 1200; with
        // needsFrame false and no frame yet, it finishes at 900.
        Timer timer = getTimer();
        if (timer != null && timer.prepareMs >= 0) {
            if (timer.playingMs < 0) {
                timer.playingMs = sClock.now();
            }
            maybeFinish(timer, needsFrame);
        }
    }

    /**
     * Frames are attached only to a start still held in sPlayed, and removing the entry means each
     * start gets its frames once; unknown or evicted videos are ignored.
     */
    public static void onFrames(PlaybackHealth.StartFrames frames) {
        Long startTs = frames.videoId != null ? sPlayed.remove(frames.videoId) : null;
        if (startTs == null) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("playedMs", frames.playedMs);
            json.put("rendered", frames.renderedFrames);
            json.put("dropped", frames.droppedFrames);
            json.put("droppedToKeyframes", frames.droppedToKeyframes);
            json.put("longestFrozenMs", frames.longestFrozenMs);
            PlaybackHealth.StartAudioClock audioClock = frames.audioClock;
            if (audioClock != null) {
                json.put("audioTimestampState", audioClock.timestampState);
                json.put("audioFramesMismatches", audioClock.framesMismatches);
                json.put("audioClockMismatches", audioClock.clockMismatches);
                json.put("audioHoldReleases", audioClock.holdReleases);
                json.put("audioLongestHoldMs", audioClock.longestHoldMs);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sFramesRecorder.record(startTs, json);
    }

    /**
     * Drops the running start without recording it, logging only its id, and cancels the deadline;
     * reload and recovery state stay as they were.
     */
    public static void cancel() {
        if (sTimer != null) {
            Log.d(TAG, "Video start cancelled: %s", sTimer.videoId);
        }

        sTimer = null;
        sScheduler.cancel(sGiveUp);
    }

    public static void abandon(String outcome) {
        Timer timer = sTimer;
        if (timer == null) {
            return;
        }

        // The timer is detached and the deadline cancelled first, so every return below leaves no
        // start running.
        sTimer = null;
        sScheduler.cancel(sGiveUp);

        long now = sClock.now();
        // A recovery reload that fails is only logged, so it never counts as a new failure and
        // never moves the recovery window.
        if (timer.isRecovery) {
            Log.d(TAG, "Recovery reload %s after %d ms: %s", outcome, now - timer.t0, timer.videoId);
            return;
        }

        // Short starts are not recorded, unless the video can't be played at all
        if (now - timer.t0 < MIN_ABANDONED_MS && !Helpers.equalsAny(outcome, new String[]{"unplayable", "upcoming"})) {
            Log.d(TAG, "Video start %s after %d ms: %s", outcome, now - timer.t0, timer.videoId);
            return;
        }

        record(build(timer, now, outcome));

        // Only a give-up opens the recovery window, anchored at this start's t0, and it resets the
        // reload count.
        if ("gave_up".equals(outcome)) {
            sRecoveryId = timer.videoId;
            sRecoveryFromMs = timer.t0;
            sRecoveryReloads = 0;
        }
    }

    /**
     * Builds the running start as "waiting" without ending it; returns null when nothing is being
     * timed or the start has just become overdue, since getTimer then gives it up.
     */
    public static VideoStart snapshot() {
        Timer timer = getTimer();
        return timer != null ? build(timer, sClock.now(), "waiting") : null;
    }

    /**
     * Playing must always have been seen, and the first frame too when needsFrame is set; the end
     * is the later of the two times, since a missing frame is -1.
     */
    private static void maybeFinish(Timer timer, boolean needsFrame) {
        if (timer.playingMs >= 0 && (timer.firstFrameMs >= 0 || !needsFrame)) {
            finish(timer, Math.max(timer.playingMs, timer.firstFrameMs), "played");
        }
    }

    /**
     * Runs from the posted deadline or from getTimer when a start is overdue. A start sitting
     * ready but paused ends as "paused" at the later of the pause and the first frame; otherwise
     * it ends as "gave_up", which opens a recovery window.
     */
    private static void giveUp() {
        Timer timer = sTimer;
        if (timer == null) {
            return;
        }

        if (timer.pausedMs < 0) {
            abandon("gave_up");
        } else {
            finish(timer, Math.max(timer.pausedMs, timer.firstFrameMs), "paused");
        }
    }

    private static void finish(Timer timer, long endMs, String outcome) {
        sTimer = null;
        sScheduler.cancel(sGiveUp);
        // Remembering the video lets onReload time its next reload.
        sReloadableId = timer.videoId;

        if (timer.isRecovery) {
            // A zero-length stage at t0 that carries the recovery context. Example: reload 1, with
            // the given-up start at t0 10000 and this start at t0 40000, reads "reload 1 since a
            // start gave up 30 s before it".
            Group open = timer.open(STAGE_RECOVERY, "reload " + sRecoveryReloads + " since a start gave up "
                    + (timer.t0 - sRecoveryFromMs) / 1_000 + " s before it", timer.t0);
            open.endMs = timer.t0;
        }

        // A start of the recovering video that plays or is found paused closes the recovery
        // window.
        if (timer.videoId.equals(sRecoveryId)) {
            sRecoveryId = null;
        }

        // Removing before putting moves a repeated video to the newest end; the oldest entries are
        // then evicted until MAX_PLAYED remain, since the iterator walks oldest first.
        sPlayed.remove(timer.videoId);
        sPlayed.put(timer.videoId, timer.ts);
        Iterator<String> iterator = sPlayed.keySet().iterator();
        while (sPlayed.size() > MAX_PLAYED) {
            iterator.next();
            iterator.remove();
        }

        record(build(timer, endMs, outcome));
        // Plays learns of every finish, with whether the video played rather than ended paused.
        Plays.onStarted(timer.videoId, timer.ts, "played".equals(outcome));
    }

    /**
     * Every recorded start goes to the same three sinks in this order: the logcat graph, the
     * recorder, then the listener.
     */
    private static void record(VideoStart start) {
        logGraph(StartGraphText.render(start));
        sRecorder.record(start);
        if (sListener != null) {
            sListener.onTimed(start);
        }
    }

    /**
     * Logs the graph line by line, split into messages no longer than {@link #MAX_LOG_ENTRY}.
     */
    private static void logGraph(String graph) {
        // Lines are packed into one message until the next line, with its newline, would pass the
        // limit; a single line longer than the limit still goes out as one message of its own.
        StringBuilder builder = new StringBuilder();
        for (String line : graph.split("\n")) {
            if (builder.length() > 0 && builder.length() + line.length() + 1 > MAX_LOG_ENTRY) {
                android.util.Log.i(LOG_TAG, builder.toString());
                builder.setLength(0);
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line);
        }
        if (builder.length() > 0) {
            android.util.Log.i(LOG_TAG, builder.toString());
        }
    }

    private static VideoStart build(Timer timer, long nowMs, String outcome) {
        // Done starts are those that played or ended paused; their open groups are not marked as
        // still going.
        boolean isDone = "played".equals(outcome) || "paused".equals(outcome);
        boolean isWaiting = "waiting".equals(outcome);

        List<VideoStart.Stage> stages = new ArrayList<>();
        // Works on a copy, so the standalone extras added below never enter the timer.
        List<Group> groups = new ArrayList<>(timer.groups);
        Comparator<Group> byGroupStart = (one, another) -> Long.compare(one.startMs, another.startMs);
        Collections.sort(groups, byGroupStart);
        Comparator<VideoStart.Stage> byStageStart = (one, another) -> {
            if (one.startMs != another.startMs) {
                return Long.compare(one.startMs, another.startMs);
            }
            return Integer.compare(one.depth, another.depth);
        };

        Group openBuffering = timer.findOpen(STAGE_BUFFERING);
        Group openFormats = timer.findOpen(STAGE_FORMATS);
        List<VideoStart.Stage> bufferingExtras = getBufferingExtras(timer, nowMs);
        if (openBuffering == null) {
            // Without a buffering stage the extras are shown as top level stages
            for (VideoStart.Stage stage : bufferingExtras) {
                Group standalone = new Group(stage.name, stage.detail, stage.startMs);
                standalone.endMs = stage.endMs;
                groups.add(standalone);
            }
            Collections.sort(groups, byGroupStart);
        }

        for (Group group : groups) {
            boolean isOpen = group.endMs < 0;
            // With the outcome "left", an engine restart that is still open is dropped rather than
            // shown as running.
            if (isOpen && STAGE_ENGINE_RESTART.equals(group.name) && "left".equals(outcome)) {
                continue;
            }

            // Open groups end at nowMs, and unless the start is done their detail gets "still
            // going" added.
            long groupEndMs = isOpen ? nowMs : group.endMs;
            String groupDetail = isOpen && !isDone
                    ? group.detail != null ? group.detail + ", " + DETAIL_GOING : DETAIL_GOING
                    : group.detail;
            // All times become offsets from t0, so a group opened at t0 + 250 shows at 250.
            stages.add(new VideoStart.Stage(group.name, groupDetail, 0, group.startMs - timer.t0, groupEndMs - timer.t0));

            List<VideoStart.Stage> children = new ArrayList<>(group.children);
            // Only the open buffering stage and the open formats stage get live rows computed now;
            // closed stages keep just what was added while they ran.
            if (group == openBuffering) {
                children.addAll(bufferingExtras);
            } else if (group == openFormats) {
                children.addAll(getFetchSoFar(timer, nowMs));
            }

            // Children sort by start, and at equal starts the shallower row comes first, so a
            // parent precedes the steps nested in it.
            Collections.sort(children, byStageStart);
            for (VideoStart.Stage stage : children) {
                // Children under 1 ms are dropped unless their category is MARK or POTOKEN, which
                // keeps those zero-length rows.
                if (stage.getDurationMs() < 1 && stage.getCategory() != VideoStart.Category.MARK
                        && stage.getCategory() != VideoStart.Category.POTOKEN) {
                    continue;
                }

                stages.add(new VideoStart.Stage(stage.name, stage.detail, stage.depth, stage.startMs - timer.t0, stage.endMs - timer.t0));
            }
        }

        // The first frame is a zero-length top-level row at its offset from t0.
        if (timer.firstFrameMs >= 0) {
            long firstFrameMs = timer.firstFrameMs - timer.t0;
            stages.add(new VideoStart.Stage(STAGE_FIRST_FRAME, null, 0, firstFrameMs, firstFrameMs));
        }

        // Warm-ups are shown for the first start of the run and for a few starts after it while some are still open
        boolean isFollowUp = !timer.isFirstOfRun && sWarmUpFollowUps > 0;
        List<VideoStart.WarmUp> warmUps = (timer.isFirstOfRun || isFollowUp) && !isWaiting
                ? buildWarmUps(timer, nowMs) : null;
        if (warmUps != null) {
            // Example: a first start that sees an open warm-up sets 3 follow-ups; the next starts
            // show warm-ups and count down 2, 1, 0 while any stays open, and any start that finds
            // none open sets 0 at once. Snapshots neither show nor count them.
            sWarmUpFollowUps = !hasOpen(warmUps) ? 0 : timer.isFirstOfRun ? MAX_WARM_UP_FOLLOW_UPS : sWarmUpFollowUps - 1;
        }

        // Device state is attached only to starts that ended without playing or pausing, not to
        // done starts or to snapshots.
        JSONObject state = !isDone && !isWaiting ? sState.get() : null;

        return new VideoStart(timer.ts, timer.videoId, timer.trigger, timer.isFirstOfRun, timer.sinceProcessStartMs,
                timer.client, timer.protocol, timer.engine, timer.isCached, outcome, nowMs - timer.t0, stages,
                timer.positionMs, timer.video, timer.videoBitrateKbps, warmUps, state, timer.reason);
    }

    /**
     * Runs that start after nowMs are left out; times become offsets from t0, with Long.MIN_VALUE
     * as the end of anything still open. A failure while reading the snapshot is logged and keeps
     * the runs built so far.
     */
    private static List<VideoStart.WarmUp> buildWarmUps(Timer timer, long nowMs) {
        List<VideoStart.WarmUp> warmUps = new ArrayList<>();

        try {
            for (WarmUps.Run run : sWarmUps.get()) {
                if (run.startMs > nowMs) {
                    continue;
                }

                List<VideoStart.WarmUpStep> steps = new ArrayList<>();
                for (WarmUps.Step step : run.steps) {
                    // Long.MIN_VALUE marks a step still running
                    long stepEndMs = step.isOpen() ? Long.MIN_VALUE : step.endMs - timer.t0;
                    steps.add(new VideoStart.WarmUpStep(step.name, step.startMs - timer.t0, stepEndMs, step.result, step.detail));
                }

                long runEndMs = run.isOpen() ? Long.MIN_VALUE : run.endMs - timer.t0;
                warmUps.add(new VideoStart.WarmUp(run.startMs - timer.t0, runEndMs, steps));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Can't read the warm-ups: %s", e.getMessage());
        }

        return warmUps;
    }

    /**
     * Any open run, or any open step inside a run, counts.
     */
    private static boolean hasOpen(List<VideoStart.WarmUp> warmUps) {
        for (VideoStart.WarmUp warmUp : warmUps) {
            if (warmUp.isOpen()) {
                return true;
            }
            for (VideoStart.WarmUpStep step : warmUp.steps) {
                if (step.isOpen()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when init kept no context.
     */
    private static JSONObject getState() {
        Context context = sContext;
        return context != null ? DeviceCapabilities.buildStartState(context) : null;
    }

    /**
     * Builds the rows that are still changing at nowMs, both for build and for closing a buffering
     * stage that a new prepare replaces.
     */
    private static List<VideoStart.Stage> getBufferingExtras(Timer timer, long nowMs) {
        List<VideoStart.Stage> stages = new ArrayList<>();

        for (int i = 0; i < CHUNK_STAGES.length; i++) {
            // A chunk kind that started loading but has not loaded shows as "still loading" up to
            // now.
            if (!timer.isChunkLoaded[i] && timer.chunkLoadMs[i] >= 0) {
                stages.add(new VideoStart.Stage(CHUNK_STAGES[i], DETAIL_LOADING, 1, timer.chunkLoadMs[i], nowMs));
            }
        }

        for (int i = 0; i < INIT_AGAIN_STAGES.length; i++) {
            if (timer.initAgainLoads[i] > 0) {
                String detail = String.format(Locale.US, "%d more, %s", timer.initAgainLoads[i],
                        formatBytes(timer.initAgainBytes[i]));
                // Ends are clamped to now so an aggregate cannot run past the moment of the
                // snapshot; the detail reads like "3 more, 12 KB".
                stages.add(new VideoStart.Stage(INIT_AGAIN_STAGES[i], detail, 1, timer.initAgainStartMs[i],
                        Math.min(timer.initAgainEndMs[i], nowMs)));
            }
        }

        // A switch in progress shows as going until now; onModeSwitchEnd later adds a closed row
        // in its place.
        if (timer.modeSwitchMs >= 0) {
            stages.add(new VideoStart.Stage(STAGE_MODE_SWITCH, DETAIL_GOING, 1, timer.modeSwitchMs, nowMs));
        }

        // Holds, connections, backoffs, protection statuses and load errors are asked for the
        // window from the prepare to now, and not at all before a prepare.
        if (timer.prepareMs >= 0) {
            stages.addAll(sLoadHolds.take(timer.prepareMs, nowMs));
            stages.addAll(sConnections.take(timer.prepareMs, nowMs));
            stages.addAll(sBackoffs.take(timer.prepareMs, nowMs));
            stages.addAll(sProtection.take(timer.videoId, timer.prepareMs, nowMs));
            stages.addAll(sLoadErrors.take(timer.prepareMs, nowMs));
        }

        // Example: a first frame at 3000 and nowMs 3150 give no such rows, while nowMs 3300 adds
        // them, clipped to now; aggregates that start at or after now are skipped.
        if (timer.firstFrameMs >= 0 && nowMs - timer.firstFrameMs >= AFTER_FRAME_MIN_MS) {
            for (int j = 0; j < MORE_CHUNK_STAGES.length; j++) {
                if (timer.moreChunkLoads[j] <= 0 || timer.moreChunkStartMs[j] >= nowMs) {
                    continue;
                }
                String detail = String.format(Locale.US, "%d, %s", timer.moreChunkLoads[j],
                        formatBytes(timer.moreChunkBytes[j]));
                stages.add(new VideoStart.Stage(MORE_CHUNK_STAGES[j], detail, 1, timer.moreChunkStartMs[j],
                        Math.min(timer.moreChunkEndMs[j], nowMs)));
            }

            // Renderer waits are asked for from the first frame on, not from the prepare.
            stages.addAll(sRendererWaits.take(timer.firstFrameMs, nowMs));
        }

        return stages;
    }

    /**
     * Shows how far the fetch that is still running got.
     */
    private static List<VideoStart.Stage> getFetchSoFar(Timer timer, long nowMs) {
        List<VideoStart.Stage> stages = new ArrayList<>();
        long fetchStartMs = -1;

        // peek leaves the stages in place for closeFormats to take later; stages from before this
        // fetch are skipped.
        for (FetchStages.Stage stage : sFetchStages.peek(timer.videoId)) {
            if (stage.startMs < timer.fetchMs) {
                continue;
            }
            if (stage.depth == 0 && FETCH.equals(stage.name)) {
                fetchStartMs = fetchStartMs < 0 ? stage.startMs : Math.min(fetchStartMs, stage.startMs);
                continue;
            }
            // Stages still open run to now and get "still going" added to their detail.
            if (stage.isOpen()) {
                String detail = stage.detail != null ? stage.detail + ", " + DETAIL_GOING : DETAIL_GOING;
                stages.add(new VideoStart.Stage(stage.name, detail, Math.max(1, stage.depth), stage.startMs, nowMs));
            } else {
                stages.add(new VideoStart.Stage(stage.name, stage.detail, Math.max(1, stage.depth), stage.startMs,
                        stage.endMs));
            }
        }

        // Example: fetchMs 1000, now 1600 and no fetch begun yet give a queue row 1000..1600
        // marked "still going", with the load in front since it has waited 600 ms.
        if (timer.fetchMs >= 0) {
            // The queue lasts until the fetch began, or is still going when it hasn't yet
            long queueEndMs = fetchStartMs >= 0 ? fetchStartMs : nowMs;
            if (queueEndMs > timer.fetchMs) {
                stages.add(new VideoStart.Stage(STAGE_QUEUE, getQueueDetail(timer, queueEndMs, fetchStartMs >= 0 ? null : DETAIL_GOING), 1,
                        timer.fetchMs, queueEndMs));
            }
        }

        return stages;
    }

    /**
     * Returns queueDetail alone for short queues or when no load was captured; otherwise a load L
     * and "still going" give "L, still going".
     */
    private static String getQueueDetail(Timer timer, long queueEndMs, String queueDetail) {
        return timer.fetchLoad != null && queueEndMs - timer.fetchMs >= QUEUE_LOAD_MS
                ? queueDetail != null ? timer.fetchLoad + ", " + queueDetail : timer.fetchLoad
                : queueDetail;
    }

    /**
     * Adds the stage under the open buffering stage, or as a top level stage when there is none.
     */
    private static void addToBuffering(Timer timer, String name, String detail, long startMs, long endMs) {
        // Before any prepare there is no buffering stage, so the row becomes a closed top-level
        // stage instead.
        Group open = timer.findOpen(STAGE_BUFFERING);
        if (open != null) {
            open.children.add(new VideoStart.Stage(name, detail, 1, startMs, endMs));
        } else {
            Group standalone = timer.open(name, detail, startMs);
            standalone.endMs = endMs;
        }
    }

    private static Timer getTimer() {
        Timer timer = sTimer;
        // The lazy deadline: a start past MAX_START_MS is given up on first access even if the
        // posted callback has not run yet, so callers never get an overdue timer.
        if (timer != null && sClock.now() - timer.t0 > MAX_START_MS) {
            giveUp();
            timer = null;
        }
        return timer;
    }

    /**
     * Matches only the given video; a null id or another video gives null, though an overdue start
     * is still given up on the way.
     */
    private static Timer getTimer(String videoId) {
        Timer timer = getTimer();
        return timer != null && videoId != null && videoId.equals(timer.videoId) ? timer : null;
    }

    /**
     * Example: 1500000 gives "1.5 MB", 2400 gives "2 KB", and 999999 rounds to "1000 KB".
     */
    static String formatBytes(long bytes) {
        if (bytes >= 1_000_000) {
            return String.format(Locale.US, "%.1f MB", bytes / 1E06F);
        }
        return String.format(Locale.US, "%d KB", Math.round(bytes / 1000.0F));
    }

    /**
     * Nothing is saved when init kept no context.
     */
    private static void save(VideoStart start) {
        Context context = sContext;
        if (context != null) {
            VideoStartLog.instance(context).record(start);
        }
    }

    private static void saveFrames(long startTs, JSONObject frames) {
        Context context = sContext;
        if (context != null) {
            VideoStartLog.instance(context).addFrames(startTs, frames);
        }
    }

    /**
     * Any runtime failure of the lookup is reported as an unknown engine.
     */
    private static String getEffectiveEngine() {
        Context context = sContext;
        if (context == null) {
            return null;
        }

        try {
            return Utils.getEffectiveNetworkEngine(context);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static long getSinceProcessStartMs() {
        long processStartMs = sProcessStart.now();
        long nowMs = sClock.now();
        // Returns -1 when the process start is unknown or lies after now.
        return processStartMs > 0 && nowMs >= processStartMs ? nowMs - processStartMs : -1;
    }

    /**
     * Restores every static field and swappable source to its initial value so state does not leak
     * between tests; sContext is kept.
     */
    static void resetForTesting() {
        sTimer = null;
        sOpenStepDepth = 0;
        sPlayed.clear();
        Plays.resetForTesting();
        sReloadableId = null;
        sRecoveryId = null;
        sRecoveryFromMs = -1;
        sRecoveryReloads = 0;
        Arrays.fill(sIsChunkStarted, false);
        Arrays.fill(sIsChunkDone, false);
        sPreparedMs = -1;
        sEngine = VideoStarts::getEffectiveEngine;
        sHasStarted = false;
        sListener = null;
        sClock = SystemClock::elapsedRealtime;
        sWallClock = System::currentTimeMillis;
        sProcessStart = android.os.Process::getStartElapsedRealtime;
        sFetchStages = new FetchStageSource() {
            @Override
            public List<FetchStages.Stage> take(String videoId) {
                return FetchStages.take(videoId);
            }

            @Override
            public List<FetchStages.Stage> peek(String videoId) {
                return FetchStages.peek(videoId);
            }
        };
        sScheduler = new HandlerScheduler();
        sLoadHolds = LoadHolds::take;
        sConnections = Connections::take;
        sBackoffs = ServerBackoffs::take;
        sProtection = ProtectionStatuses::take;
        sLoadErrors = LoadErrors::take;
        sRendererWaits = RendererWaits::take;
        sRecorder = VideoStarts::save;
        sFramesRecorder = VideoStarts::saveFrames;
        sWarmUps = WarmUps::snapshot;
        sWarmUpFollowUps = 0;
        sState = VideoStarts::getState;
    }

    /**
     * @return the index in {@link #CHUNK_STAGES}, or -1 for neither video nor audio
     */
    private static int chunkOf(boolean isInit, boolean isVideo, boolean isAudio) {
        // Video wins when both flags are set: video init 0, audio init 1, video media 2, audio
        // media 3.
        if (isVideo) {
            return isInit ? 0 : 2;
        }
        if (isAudio) {
            return isInit ? 1 : 3;
        }
        return -1;
    }

    interface WarmUpSource {
        List<WarmUps.Run> get();
    }

    /**
     * All times are on sClock except ts, which is wall-clock, and -1 in a time field means not
     * seen yet. findOpen and findLast search groups from the newest one back.
     */
    private static final class Timer {
        String client;
        String engine;
        String fetchLoad;
        int fetches;
        boolean hasVideoDecoder;
        boolean isCached;
        boolean isRecovery;
        String modeSwitchMode;
        String protocol;
        String reason;
        int seeks;
        String video;
        /**
         * Top-level stages in opening order; build sorts a copy of them by start.
         */
        final List<Group> groups = new ArrayList<>();
        /**
         * Start of the latest fetch; it stays -1 until onFetch, which gates onFormats and
         * onFormatsFailed.
         */
        long fetchMs = -1;
        /**
         * Stays -1 until onPrepare, and most player callbacks are ignored before then.
         */
        long prepareMs = -1;
        long firstFrameMs = -1;
        long playingMs = -1;
        long pausedMs = -1;
        long modeSwitchMs = -1;
        final List<String> modeReports = new ArrayList<>(2);
        long positionMs = -1;
        int videoBitrateKbps = -1;
        /**
         * Per chunk kind: whether its first load has arrived, and when that first load started.
         */
        final boolean[] isChunkLoaded = new boolean[CHUNK_STAGES.length];
        final long[] chunkLoadMs = new long[CHUNK_STAGES.length];
        final int[] initAgainLoads = new int[INIT_AGAIN_STAGES.length];
        final long[] initAgainBytes = new long[INIT_AGAIN_STAGES.length];
        final long[] initAgainStartMs = new long[INIT_AGAIN_STAGES.length];
        final long[] initAgainEndMs = new long[INIT_AGAIN_STAGES.length];
        final int[] moreChunkLoads = new int[MORE_CHUNK_STAGES.length];
        final long[] moreChunkBytes = new long[MORE_CHUNK_STAGES.length];
        final long[] moreChunkStartMs = new long[MORE_CHUNK_STAGES.length];
        final long[] moreChunkEndMs = new long[MORE_CHUNK_STAGES.length];
        final String videoId;
        final String trigger;
        /**
         * t0 is the origin of every offset in the built start; ts is its wall-clock time and the
         * key that sPlayed and the frames recorder use.
         */
        final long t0;
        final long ts;
        final boolean isFirstOfRun;
        final long sinceProcessStartMs;

        Timer(String videoId, String trigger, long t0, long ts, boolean isFirstOfRun, long sinceProcessStartMs) {
            // -1 marks a chunk kind that has not started loading, since 0 would read as a real
            // time.
            Arrays.fill(chunkLoadMs, -1);
            this.videoId = videoId;
            this.trigger = trigger;
            this.t0 = t0;
            this.ts = ts;
            this.isFirstOfRun = isFirstOfRun;
            this.sinceProcessStartMs = sinceProcessStartMs;
        }

        /**
         * Appends a new open group; two open groups may share a name, and findOpen then returns
         * the later one.
         */
        Group open(String name, String detail, long startMs) {
            Group group = new Group(name, detail, startMs);
            groups.add(group);
            return group;
        }

        Group findLast(String name) {
            for (int i = groups.size() - 1; i >= 0; i--) {
                Group group = groups.get(i);
                if (group.name.equals(name)) {
                    return group;
                }
            }
            return null;
        }

        Group findOpen(String name) {
            for (int i = groups.size() - 1; i >= 0; i--) {
                Group group = groups.get(i);
                if (group.endMs < 0 && group.name.equals(name)) {
                    return group;
                }
            }
            return null;
        }

        /**
         * Closes only the latest open group of that name, and does nothing when none is open.
         */
        void close(String name, long endMs) {
            Group group = findOpen(name);
            if (group != null) {
                group.endMs = endMs;
            }
        }
    }

    /**
     * Lets timeOpenValue hand back the step's own result.
     */
    public interface Step<T> {
        T run();
    }

    interface StateSource {
        JSONObject get();
    }

    interface Scheduler {
        void cancel(Runnable action);

        void schedule(Runnable action, long delayMs);
    }

    interface Recorder {
        void record(VideoStart start);
    }

    interface ProtectionSource {
        List<VideoStart.Stage> take(String videoId, long startMs, long endMs);
    }

    interface LoadHoldSource {
        List<VideoStart.Stage> take(long startMs, long endMs);
    }

    /**
     * onStart is called after each new timer is created, and onTimed for each recorded start, but
     * not for cancelled or merely logged ones.
     */
    public interface Listener {
        void onStart();

        void onTimed(VideoStart start);
    }

    /**
     * Posts to the main looper, with the handler created lazily on first use, so deadlines run on
     * the main thread.
     */
    private static final class HandlerScheduler implements Scheduler {
        private Handler mHandler;

        @Override
        public void schedule(Runnable action, long delayMs) {
            getHandler().postDelayed(action, delayMs);
        }

        @Override
        public void cancel(Runnable action) {
            getHandler().removeCallbacks(action);
        }

        private Handler getHandler() {
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }

            return mHandler;
        }
    }

    /**
     * A top-level stage; children hold its nested rows with absolute sClock times, which build
     * turns into offsets.
     */
    private static final class Group {
        /** -1 while the stage is still running. */
        long endMs = -1;
        final List<VideoStart.Stage> children = new ArrayList<>();
        final String name;
        String detail;
        final long startMs;

        Group(String name, String detail, long startMs) {
            this.name = name;
            this.detail = detail;
            this.startMs = startMs;
        }
    }

    interface FramesRecorder {
        void record(long startTs, JSONObject frames);
    }

    public static final class FirstFrame {
        final long positionMs;
        final String video;
        final int videoBitrateKbps;
        final int skippedFrames;
        final long skipStartMs;

        FirstFrame(long positionMs, String video, int videoBitrateKbps, int skippedFrames, long skipStartMs) {
            this.positionMs = positionMs;
            this.video = video;
            this.videoBitrateKbps = videoBitrateKbps;
            this.skippedFrames = skippedFrames;
            this.skipStartMs = skipStartMs;
        }

        public static FirstFrame of(long positionMs, Format format, int skippedFrames, long skipStartMs) {
            // Example: a bitrate of 2500000 gives 2500 kbps; an unknown format or a bitrate of 0
            // or less gives -1.
            int videoBitrateKbps = format != null && format.bitrate > 0 ? format.bitrate / 1000 : -1;

            return new FirstFrame(positionMs, PlayerFailure.describeVideo(format), videoBitrateKbps, skippedFrames, skipStartMs);
        }
    }

    /**
     * peek must leave the stages in place, and take must remove them.
     */
    interface FetchStageSource {
        List<FetchStages.Stage> peek(String videoId);

        List<FetchStages.Stage> take(String videoId);
    }

    interface EngineSource {
        String get();
    }

    /**
     * Returns milliseconds; every clock in this class is read through it.
     */
    interface Clock {
        long now();
    }
}
