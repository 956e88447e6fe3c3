/*
 * Holds one immutable diagnostic record of a video start and turns it into a JSON object and a
 * short text summary. Each constructor overload fills its missing values with defaults and
 * delegates to the full constructor, which stores unmodifiable copies of the stage and warm-up
 * lists. Inside toJson, Stage, WarmUp and WarmUpStep objects write themselves into nested arrays.
 * A stage's category is never stored; categoryOf works it out from the stage name whenever it is
 * asked. Optional values that are null or negative are left out of the JSON rather than written as
 * placeholders.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single video start: what opened the video, how it was fetched, how it ended and how long each
 * stage took until it played or was paused.
 * <p>
 * Serialized to one JSON object per line by {@link VideoStartLog}. The category of a stage is not
 * stored, it follows from the stage name via {@link #categoryOf(String)}.
 */
public final class VideoStart {
    /**
     * Trigger values say what opened the video. They go unchanged into the trigger field and are
     * printed first by describe.
     */
    public static final String TRIGGER_OPEN = "open";
    public static final String TRIGGER_COLD_INTENT = "cold_intent";
    public static final String TRIGGER_INTENT = "intent";
    public static final String TRIGGER_QUEUE = "queue";
    public static final String TRIGGER_NEXT = "next";
    public static final String TRIGGER_PREVIOUS = "previous";
    public static final String TRIGGER_REMOTE = "remote";
    public static final String TRIGGER_AUTOPLAY = "autoplay";
    public static final String TRIGGER_SUGGESTION = "suggestion";
    public static final String TRIGGER_RELOAD = "reload";

    /**
     * Reason values fill the optional reason field, which describe prints in parentheses after the
     * trigger.
     */
    public static final String REASON_PICK_CLIENT = "pick_client";

    public static final String REASON_STREAMS_EXPIRED = "streams_expired";
    public static final String REASON_STREAMS_REFRESH_FAILED = "streams_refresh_failed";

    /**
     * isPlayed matches only OUTCOME_PLAYED, and isReady also accepts OUTCOME_PAUSED. describe
     * prints every outcome except played and OUTCOME_WAITING.
     */
    public static final String OUTCOME_PLAYED = "played";
    public static final String OUTCOME_UPCOMING = "upcoming";
    public static final String OUTCOME_UNPLAYABLE = "unplayable";
    public static final String OUTCOME_GAVE_UP = "gave_up";

    public static final String OUTCOME_WAITING = "waiting";

    public static final String OUTCOME_REPLACED = "replaced";

    public static final String OUTCOME_LEFT = "left";

    public static final String OUTCOME_PAUSED = "paused";

    public static final String REASON_REPEAT = "repeat";

    /**
     * Buckets that categoryOf files stage names into. MARK holds point events such as seek and
     * first frame rather than spans of work.
     */
    public enum Category {APP, WAIT, FORMATS, NETWORK, POTOKEN, PLAYER_JS, BUFFER, DECODER, MODE_SWITCH, MARK}

    /**
     * Passed to Date in formatUtc, so it is read as milliseconds since the epoch. toJson writes it
     * both raw and as UTC text, and VideoStartLog matches later reports to a start by this value.
     */
    public final long ts;
    public final String videoId;
    public final String trigger;
    public final String reason;
    public final boolean isFirstOfRun;
    /**
     * A negative value means unknown and is left out of the JSON.
     */
    public final long sinceProcessStartMs;
    public final String client;
    public final String protocol;
    public final String engine;
    public final String outcome;
    public final boolean isCached;
    public final long totalMs;
    public final List<Stage> stages;
    /**
     * A negative value, such as the -1 default, is left out of the JSON. Anything under one second
     * is left out of describe.
     */
    public final long positionMs;
    public final String video;
    /**
     * Written only when above zero, so both the -1 default and 0 are omitted.
     */
    public final int videoBitrateKbps;
    /**
     * Null means no warm-up data and drops the warmUps key from the JSON. An empty list still
     * writes an empty array.
     */
    public final List<WarmUp> warmUps;
    /**
     * Stored by reference as passed, so changes the caller makes later show up in later toJson
     * output.
     */
    public final JSONObject state;

    /**
     * Shortest form. outcome defaults to OUTCOME_PLAYED. The chain below sets engine, reason,
     * video, warmUps and state to null, and positionMs and videoBitrateKbps to -1.
     */
    public VideoStart(long ts, String videoId, String trigger, boolean isFirstOfRun, long sinceProcessStartMs, String client,
                      String protocol, boolean isCached, long totalMs, List<Stage> stages) {
        this(ts, videoId, trigger, isFirstOfRun, sinceProcessStartMs, client, protocol, isCached, OUTCOME_PLAYED, totalMs, stages);
    }

    public VideoStart(long ts, String videoId, String trigger, boolean isFirstOfRun, long sinceProcessStartMs,
                      String client, String protocol, boolean isCached, String outcome, long totalMs,
                      List<Stage> stages) {
        this(ts, videoId, trigger, isFirstOfRun, sinceProcessStartMs, client, protocol, null, isCached, outcome,
                totalMs, stages);
    }

    public VideoStart(long ts, String videoId, String trigger, boolean isFirstOfRun, long sinceProcessStartMs,
                      String client, String protocol, String engine, boolean isCached, String outcome,
                      long totalMs, List<Stage> stages) {
        this(ts, videoId, trigger, isFirstOfRun, sinceProcessStartMs, client, protocol, engine, isCached, outcome,
                totalMs, stages, -1, null, -1);
    }

    public VideoStart(long ts, String videoId, String trigger, boolean isFirstOfRun, long sinceProcessStartMs,
                      String client, String protocol, String engine, boolean isCached, String outcome,
                      long totalMs, List<Stage> stages, long positionMs, String video, int videoBitrateKbps) {
        this(ts, videoId, trigger, isFirstOfRun, sinceProcessStartMs, client, protocol, engine, isCached, outcome,
                totalMs, stages, positionMs, video, videoBitrateKbps, null, null);
    }

    public VideoStart(long ts, String videoId, String trigger, boolean isFirstOfRun, long sinceProcessStartMs,
                      String client, String protocol, String engine, boolean isCached, String outcome,
                      long totalMs, List<Stage> stages, long positionMs, String video, int videoBitrateKbps,
                      List<WarmUp> warmUps, JSONObject state) {
        this(ts, videoId, trigger, isFirstOfRun, sinceProcessStartMs, client, protocol, engine, isCached, outcome,
                totalMs, stages, positionMs, video, videoBitrateKbps, warmUps, state, null);
    }

    /**
     * Every other constructor ends here. stages must not be null because it is copied with new
     * ArrayList. warmUps, state and every String may be null.
     */
    public VideoStart(long ts, String videoId, String trigger, boolean isFirstOfRun, long sinceProcessStartMs,
                      String client, String protocol, String engine, boolean isCached, String outcome,
                      long totalMs, List<Stage> stages, long positionMs, String video, int videoBitrateKbps,
                      List<WarmUp> warmUps, JSONObject state, String reason) {
        this.ts = ts;
        this.videoId = videoId;
        this.trigger = trigger;
        this.reason = reason;
        this.isFirstOfRun = isFirstOfRun;
        this.sinceProcessStartMs = sinceProcessStartMs;
        this.client = client;
        this.protocol = protocol;
        this.engine = engine;
        this.outcome = outcome;
        this.isCached = isCached;
        this.totalMs = totalMs;
        // Immutable copy - the caller's list may change afterwards.
        this.stages = Collections.unmodifiableList(new ArrayList<>(stages));
        this.positionMs = positionMs;
        this.video = video;
        this.videoBitrateKbps = videoBitrateKbps;
        // Copied like stages, but null stays null so toJson can tell "no warm-ups" from an empty
        // list.
        this.warmUps = warmUps != null ? Collections.unmodifiableList(new ArrayList<>(warmUps)) : null;
        this.state = state;
    }

    public boolean isPlayed() {
        return OUTCOME_PLAYED.equals(outcome);
    }

    /** Reached playback at all - played or paused. */
    public boolean isReady() {
        return isPlayed() || OUTCOME_PAUSED.equals(outcome);
    }

    /** A one-line summary - what opened it, with which client, how it ended, from where. */
    public String describe() {
        // The StringBuilder(String) constructor throws NullPointerException on null, so describe
        // needs a non-null trigger.
        StringBuilder sb = new StringBuilder(trigger);
        if (reason != null) {
            sb.append(" (").append(reason).append(")");
        }
        if (isFirstOfRun) {
            sb.append(", first of run");
        }
        if (isCached) {
            sb.append(", cached");
        }
        // Joins client and protocol with a space and treats null as absent. For example, client
        // null and protocol "p" give " p", which trim turns into "p". Both null give an empty
        // string, which is skipped.
        String transport = (client == null ? "" : client) + (protocol != null ? " " + protocol : "");
        if (!transport.trim().isEmpty()) {
            sb.append(", ").append(transport.trim());
        }
        // Played and waiting are left implicit. Any other outcome is appended, so for example
        // paused adds ", paused".
        if (!isPlayed() && !OUTCOME_WAITING.equals(outcome)) {
            sb.append(", ").append(outcome);
        }
        // Positions under one second, including the -1 default, are not shown.
        if (positionMs >= 1_000) {
            sb.append(", from ").append(formatPosition(positionMs));
        }
        return sb.toString();
    }

    /**
     * Converts to whole seconds, dropping the milliseconds, and prints h:mm:ss, or m:ss under an
     * hour. For example, 3,723,500 ms gives 3723 s, so h = 1, minutes = (3723 / 60) % 60 = 2 and
     * seconds = 3, which prints "1:02:03". 75,000 ms prints "1:15". Locale.US keeps the digits
     * ASCII.
     */
    static String formatPosition(long positionMs) {
        long totalSeconds = positionMs / 1_000;
        long h = totalSeconds / 3_600;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, (totalSeconds / 60) % 60, totalSeconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Builds a new JSONObject on each call. Required fields are always written. Optional ones are
     * written only when set: Strings when non-null, numbers when non-negative or positive. Each
     * stage and warm-up is nested through its own toJson.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ts", ts);
            json.put("time", formatUtc(ts));
            json.put("videoId", videoId);
            json.put("trigger", trigger);
            if (reason != null) {
                json.put("reason", reason);
            }
            json.put("firstOfRun", isFirstOfRun);
            if (sinceProcessStartMs >= 0) {
                json.put("sinceProcessStartMs", sinceProcessStartMs);
            }
            if (client != null) {
                json.put("client", client);
            }
            if (protocol != null) {
                json.put("protocol", protocol);
            }
            if (engine != null) {
                json.put("engine", engine);
            }
            json.put("build", "9c15ed775470");
            json.put("cached", isCached);
            json.put("outcome", outcome);
            json.put("totalMs", totalMs);
            if (positionMs >= 0) {
                json.put("positionMs", positionMs);
            }
            if (video != null) {
                json.put("video", video);
            }
            if (videoBitrateKbps > 0) {
                json.put("videoBitrateKbps", videoBitrateKbps);
            }
            // The stages array is always written, and is empty when there are no stages.
            JSONArray arr = new JSONArray();
            for (Stage stage : stages) {
                arr.put(stage.toJson());
            }
            json.put("stages", arr);
            if (warmUps != null) {
                JSONArray warmUpArr = new JSONArray();
                for (WarmUp warmUp : warmUps) {
                    warmUpArr.put(warmUp.toJson());
                }
                json.put("warmUps", warmUpArr);
            }
            if (state != null) {
                json.put("state", state);
            }
        } catch (JSONException e) {
            // unreachable - the values are fixed types above
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Files a stage under a fixed category by its name. Unknown names count as network time.
     */
    static Category categoryOf(String stageName) {
        // Names must match exactly, including case. A null name makes a String switch throw
        // NullPointerException. Any unlisted name, including a newly added stage name, falls to
        // NETWORK, so a new stage must be listed here to land in any other category.
        switch (stageName) {
            case "to the position":
            case "video decoder":
                return Category.DECODER;
            case "player JS":
            case "V8 start":
            case "n-function load":
            case "player JS load":
            case "player download":
            case "player JS check":
            case "decipher":
            case "player preprocess":
                return Category.PLAYER_JS;
            case "protection":
            case "cached":
            case "reused":
            case "recovery":
            case "seek":
            case "first frame":
                return Category.MARK;
            case "more audio chunks":
            case "video init chunk":
            case "first audio chunk":
            case "more video chunks":
            case "buffering":
            case "first video chunk":
            case "audio init chunk again":
            case "audio init chunk":
            case "video init chunk again":
                return Category.BUFFER;
            case "player screen":
            case "source changed":
            case "open":
            case "app start":
            case "media source":
            case "end screen":
            case "controller":
            case "to the player":
            case "engine restart":
            case "censored words":
                return Category.APP;
            case "audio not ready":
            case "lock wait":
            case "server hold":
            case "server backoff":
            case "queue":
            case "loading held":
            case "video not ready":
                return Category.WAIT;
            case "display mode switch":
                return Category.MODE_SWITCH;
            case "formats":
                return Category.FORMATS;
            case "poToken":
                return Category.POTOKEN;
            default:
                return Category.NETWORK;
        }
    }

    /**
     * A named, timed span of the start.
     */
    public static final class Stage {
        public final String name;
        public final String detail;
        public final int depth;
        public final long startMs;
        public final long endMs;

        public Stage(String name, String detail, int depth, long startMs, long endMs) {
            this.name = name;
            this.detail = detail;
            this.depth = depth;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        /**
         * Plain subtraction of the stored values, so a stage whose endMs is before its startMs
         * gives a negative duration.
         */
        public long getDurationMs() {
            return endMs - startMs;
        }

        /**
         * Computed from the name on every call, so a change to categoryOf re-files stages that
         * already exist.
         */
        public Category getCategory() {
            return VideoStart.categoryOf(name);
        }

        /**
         * detail is omitted when null. name, depth, startMs and endMs are always written.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("name", name);
            if (detail != null) {
                json.put("detail", detail);
            }
            json.put("depth", depth);
            json.put("startMs", startMs);
            json.put("endMs", endMs);
            return json;
        }
    }

    /**
     * A warm-up window with its steps.
     */
    public static final class WarmUp { 
        /** End sentinel for a window that has not ended yet. */
        public static final long OPEN = Long.MIN_VALUE;

        public final long startMs;
        public final long endMs;
        public final List<WarmUpStep> steps;

        /**
         * steps must not be null; it is copied into an unmodifiable list. Pass OPEN as endMs while
         * the window is still running.
         */
        public WarmUp(long startMs, long endMs, List<WarmUpStep> steps) {
            this.startMs = startMs;
            this.endMs = endMs;
            // immutable copy - the caller's list may change afterwards
            this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
        }


        public boolean isOpen() {
            return endMs == OPEN;
        }

        /**
         * An open window gets no endMs key at all, rather than a Long.MIN_VALUE value.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("startMs", startMs);
            if (!isOpen()) {
                json.put("endMs", endMs);
            }

            JSONArray arr = new JSONArray();
            for (WarmUpStep step : steps) {
                arr.put(step.toJson());
            }

            json.put("steps", arr);
            return json;
        }
    }

    /**
     * A {@link WarmUp} step with an optional result and detail.
     */
    public static final class WarmUpStep { 

        public final String name;
        public final long startMs;
        public final long endMs;

        public final String result;

        public final String detail;

        /**
         * Same as the full constructor with no detail.
         */
        public WarmUpStep(String name, long startMs, long endMs, String result) {
            this(name, startMs, endMs, result, null);
        }

        public WarmUpStep(String name, long startMs, long endMs, String result, String detail) {
            this.name = name;
            this.startMs = startMs;
            this.endMs = endMs;
            this.result = result;
            this.detail = detail;
        }

        /**
         * Uses WarmUp.OPEN as its own end sentinel, so an unfinished step is also written without
         * endMs.
         */
        public boolean isOpen() {
            return endMs == WarmUp.OPEN;
        }

        /**
         * name and startMs are always written. endMs, result and detail are written only when set.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("startMs", startMs);
            if (!isOpen()) {
                json.put("endMs", endMs);
            }
            if (result != null) {
                json.put("result", result);
            }
            if (detail != null) {
                json.put("detail", detail);
            }
            return json;
        }
    }

    /**
     * A new SimpleDateFormat is created on each call because instances of that class are not
     * thread-safe, so none is shared. The literal Z in the pattern is correct only because the
     * zone is set to UTC.
     */
    private static String formatUtc(long ts) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ts));
    }
}
