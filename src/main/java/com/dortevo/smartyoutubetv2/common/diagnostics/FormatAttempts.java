/*
 * Records, for one video at a time, each video and audio format combination the player tried and
 * how it went, so that a failed video's history can be saved and playback stats counted.
 * onNewVideo opens a session. onTracks appends or continues an Attempt. Player events (requests,
 * loads, decoders, play, buffer, seek, render, failure) update the last attempt through getLast().
 * snapshot() marks the video as failed, and from then on flush() and end() write toJson() through
 * PlayerFailureLog.recordFormats whenever something changed. count/countPlayed send playback stats
 * as deltas. All state is static and shared, so calls are expected from one thread in event order.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;

import com.google.android.exoplayer2.Format;
import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the video / audio format combinations the player tried for the current video and how each went.
 * <p>
 * {@code requested} is what the settings asked for, {@code attempted} lists every combination tried,
 * {@code final} is the last one and {@code offered} is everything the source offered.
 * <p>
 * Note: only a single video is tracked and recorded at a time.
 */
public final class FormatAttempts {
    /**
     * Initial status of every attempt's video and audio; known() lets an earlier counted status
     * stand in for it.
     */
    public static final String STATUS_UNKNOWN = "unknown";

    // The statuses and keys are part of the format of the stored entries.
    public static final String STATUS_NOT_ATTEMPTED = "not_attempted";
    /**
     * Stored as each attempt's "reason": FIRST for an attempt with no predecessor, AFTER_FAILURE
     * when the same track descriptions are tried again after a failure, FORMATS_CHANGED when the
     * descriptions differ.
     */
    static final String REASON_FIRST = "first";
    static final String REASON_AFTER_FAILURE = "after_failure";
    static final String REASON_FORMATS_CHANGED = "formats_changed";

    /**
     * Written into "requested" when the settings hold no format.
     */
    private static final String AUTO = "auto";

    /**
     * Once the list holds 20 attempts, each new attempt overwrites the last slot, so the first 19
     * and the latest are kept.
     */
    static final int MAX_ATTEMPTS = 20;
    /**
     * Cap per hosts list in addHost; hosts past the fourth distinct one are dropped.
     */
    static final int MAX_HOSTS = 4;
    /**
     * Cap per offered set; descriptions seen after 30 are ignored.
     */
    private static final int MAX_OFFERED = 30;
    // Window for the recent throughput.
    private static final long RECENT_LOADS_MS = 30000L;
    // Changes whenever the attempt or the video changes.
    private static long sAttemptId;
    // The video the attempts belong to.
    private static String sVideoId;
    // Application context, used to count playback stats.
    private static Context sContext;
    /**
     * Attempts in the order tried; the last element is the current attempt that every event
     * handler updates.
     */
    private static final List<Attempt> sAttempts = new ArrayList<>();
    // When this video session started, the key to save the log under.
    private static long sSessionStart;
    /**
     * Package-visible so the time source can be replaced; every timer and window in this class
     * must read this one clock for the differences to make sense.
     */
    static Clock sClock = System::currentTimeMillis;
    // Every host seen for this video; a host's number is its index + 1.
    private static final List<String> sHosts = new ArrayList<>();
    // Hosts requested since the last onPrepare().
    private static List<Integer> sSourceHosts = new ArrayList<>();
    // Everything offered once for this video.
    private static final Set<String> sOfferedVideo = new LinkedHashSet<>();
    /**
     * Insertion-ordered sets, so the saved lists drop duplicates and keep first-seen order.
     */
    private static final Set<String> sOfferedAudio = new LinkedHashSet<>();
    // The current playing stretch.
    private static long sStretchStart = -1;
    /**
     * -1 while the stretch is still running; a start >= 0 with an end of -1 means playing.
     */
    private static long sStretchEnd = -1;
    // How long playback was stopped before the current stretch started.
    private static long sStoppedBeforeMs = -1;
    /**
     * Read by onBuffering to ignore buffering that follows a seek within DISC_BUFFERING_MS.
     */
    private static long sLastSeekMs = -1;
    // Average bitrate per itag, from the last onFormats().
    private static final Map<String, Integer> sAverageKbps = new HashMap<>();
    /**
     * Copied into each Attempt when it is built, so onSource affects only attempts created after
     * the call.
     */
    private static String sClient;
    private static String sProtocol;
    // Incremented on every onPrepare().
    private static long sSource;
    // No point saving any of this if the player never failed this video.
    private static boolean sHasFailed;
    // Changed since the last dump, so there is a reason to save again.
    private static boolean sIsChangedSinceFailure;
    /**
     * Set by onStreamFailed and snapshot; makes the next onTracks with unchanged formats start a
     * new attempt instead of continuing the failed one.
     */
    private static boolean sIsLastFailed;

    /**
     * Static members only; never instantiated.
     */
    private FormatAttempts() {
    }

    /**
     * Starts tracking a new video. The previous video's attempts are saved first, if needed.
     */
    public static void onNewVideo(Context context, String videoId) {
        // Same video: keep the attempts.
        if (videoId == null || videoId.equals(sVideoId)) {
            return;
        }

        // Saves and resets the previous video before the new id is set, since end() and reset()
        // work on the current sVideoId and attempts.
        end(context);
        sContext = context.getApplicationContext();
        sVideoId = videoId;
        // The session key comes from PlayerFailureLog's clock, not sClock, and stays fixed for the
        // whole video so repeated saves use the same key.
        sSessionStart = PlayerFailureLog.instance(context).now();
    }

    /**
     * Called with the tracks the player settled on. The same formats after no failure continue the last attempt.
     */
    public static void onTracks(FormatItem video, FormatItem audio) {
        // Nothing is tracked until onNewVideo has set a video.
        if (sVideoId == null) {
            return;
        }

        // The video description may be null here; onVideoFormat can fill it in later from the
        // format that actually plays.
        Attempt attempt = new Attempt(PlayerFailure.describeVideo(video), PlayerFailure.describeAudio(audio));
        attempt.videoBitrateKbps = getBitrateKbps(video);
        attempt.videoAverageKbps = getAverageKbps(video);

        Attempt prev = getLast();

        // Same track descriptions with no failure since the last attempt: the last attempt
        // continues and only picks up the current source and its hosts.
        if (prev != null && prev.isSameFormats(attempt) && !sIsLastFailed) {
            useSource(prev);
            return;
        }

        // With a predecessor, identical formats here can only mean a failure happened (otherwise
        // the branch above returned), so the reason is AFTER_FAILURE; any difference gives
        // FORMATS_CHANGED.
        useSource(attempt);
        if (prev != null) {
            attempt.reason = prev.isSameFormats(attempt) ? REASON_AFTER_FAILURE : REASON_FORMATS_CHANGED;
        }

        // Read before stopTimers, which clears playingSince; if playback was running, the new
        // attempt starts its own play timer right away.
        boolean isPlayed = prev != null && prev.playingSince >= 0;

        // Closes the previous attempt's timers so its playedMs and stallMs are final before
        // count() reports them once.
        stopTimers(prev);
        count(prev);

        // A retry of the same formats continues the counted stats of the previous attempt.
        if (prev != null && REASON_AFTER_FAILURE.equals(attempt.reason) && prev.countedMs >= 0) {
            attempt.countedMs = 0;
            attempt.countedVideoStatus = prev.countedVideoStatus;
            attempt.countedAudioStatus = prev.countedAudioStatus;
        }

        if (isPlayed) {
            attempt.playingSince = sClock.now();
        }

        // At the cap, the newest attempt replaces the last one instead of growing the list.
        if (sAttempts.size() >= MAX_ATTEMPTS) {
            sAttempts.set(sAttempts.size() - 1, attempt);
        } else {
            sAttempts.add(attempt);
        }

        // A new id lets callers that saved getAttemptId() notice that the attempt changed.
        sAttemptId++;
        sIsLastFailed = false;
        sIsChangedSinceFailure = true;
    }

    /** Called when the source is (re)prepared. */
    public static void onPrepare() {
        // Each prepare gets a new source number; hosts requested before the next onTracks collect
        // in the fresh list and are attached by useSource.
        sSource++;
        sSourceHosts = new ArrayList<>();
    }

    /**
     * Records a host a request went to, for the current source and its attempt.
     */
    public static void onRequest(String host) {
        if (sVideoId == null || host == null) {
            return;
        }

        // Hosts are numbered from 1 in first-seen order for the whole video; for example, the
        // first host is 1 and the second is 2.
        int number = sHosts.indexOf(host);
        if (number < 0) {
            sHosts.add(host);
            number = sHosts.size() - 1;
        }

        addHost(sSourceHosts, number + 1);

        // A request is added to the attempt only if useSource tied that attempt to the current
        // source. After onPrepare and before the next onTracks, hosts go only to sSourceHosts.
        Attempt attempt = getLast();

        // Only if the last attempt uses the current source.
        if (attempt != null && attempt.source == sSource) {
            addHost(attempt.hosts, number + 1);
        }
    }

    /** Number of the host in the errors logs, {@code -1} if unseen. */
    public static int getHostNumber(String host) {
        // Uses the same 1-based numbering as onRequest, so error logs and attempts refer to hosts
        // alike.
        int index = host != null ? sHosts.indexOf(host) : -1;
        return index >= 0 ? index + 1 : -1;
    }

    /**
     * Ties an attempt to the current source and copies the hosts already requested for it.
     */
    private static void useSource(Attempt attempt) {
        attempt.source = sSource;
        for (int number : sSourceHosts) {
            addHost(attempt.hosts, number);
        }
    }

    /**
     * Ignores duplicates and anything past MAX_HOSTS, so the list keeps the first distinct hosts.
     */
    private static void addHost(List<Integer> hosts, int number) {
        if (!hosts.contains(number) && hosts.size() < MAX_HOSTS) {
            hosts.add(number);
        }
    }

    /** Called with all the tracks the source offered to the player. */
    public static void onOffered(List<FormatItem> video, List<FormatItem> audio) {
        if (sVideoId == null) {
            return;
        }

        // Offered sets accumulate across calls for the whole video and are cleared only by
        // reset().
        addOffered(sOfferedVideo, video, true);
        addOffered(sOfferedAudio, audio, false);
    }

    /** Called with the decoder the player uses for the current attempt. */
    public static void onDecoder(boolean video, String name) {
        // Each call overwrites the decoder name of its kind, so the last name reported wins.
        Attempt attempt = getLast();
        if (attempt == null || name == null) {
            return;
        }
        if (video) {
            attempt.videoDecoder = name;
        } else {
            attempt.audioDecoder = name;
        }
    }

    /** Called with the video format actually played, used when the tracks didn't describe one. */
    public static void onVideoFormat(Format format) {
        Attempt attempt = getLast();
        // Only fills a missing video description; the first played format wins and later ones are
        // ignored.
        if (attempt == null || attempt.video != null || format == null) {
            return;
        }

        attempt.video = PlayerFailure.describeVideo(format);

        // Format bitrate is in bits per second; for example, 2,500,000 becomes 2500 kbps. The
        // track's own bitrate is kept if it was known.
        if (attempt.videoBitrateKbps <= 0 && format.bitrate > 0) {
            attempt.videoBitrateKbps = format.bitrate / 1000;
        }
    }

    /**
     * Accumulates over the attempt's lifetime; callers pass increments, not totals.
     */
    public static void onDroppedFrames(int droppedFrames) {
        Attempt attempt = getLast();
        if (attempt != null) {
            attempt.droppedFrames += droppedFrames;
        }
    }

    /**
     * Called with a loaded chunk: its size and how long it took.
     */
    public static void onLoad(long bytes, long durationMs) {
        Attempt attempt = getLast();
        // Zero-byte loads and negative durations are ignored; a zero duration still adds bytes
        // with no time.
        if (attempt == null || bytes <= 0 || durationMs < 0) {
            return;
        }
        attempt.loadedBytes += bytes;
        attempt.loadMs += durationMs;

        // Keep only the loads of the recent window.
        long now = sClock.now();
        // Entries are appended in clock order, so the oldest is at the front and the loop drops
        // everything older than 30 s. peekFirst never returns null because the entry just added is
        // 0 ms old.
        attempt.recentLoads.addLast(new long[]{now, bytes, durationMs});
        while (now - attempt.recentLoads.peekFirst()[0] > RECENT_LOADS_MS) {
            attempt.recentLoads.removeFirst();
        }
    }

    /**
     * A loaded chunk of a video or audio track, with the media position it was loaded to.
     */
    public static void onLoad(long bytes, long durationMs, boolean isVideo, boolean isAudio, long writtenToMs) {
        // Totals and the recent window are updated first, then the per-track load time and media
        // position.
        onLoad(bytes, durationMs);
        Attempt attempt = getLast();
        if (attempt == null) {
            return;
        }

        // If both flags are set, the load counts as video.
        if (isVideo) {
            attempt.videoLoadedAt = sClock.now();
            attempt.videoLoadedToMs = writtenToMs;
        } else if (isAudio) {
            attempt.audioLoadedAt = sClock.now();
            attempt.audioLoadedToMs = writtenToMs;
        }
    }

    /** Adds the loading state to a stall: {@code positionMs} is where playback is. */
    public static void addStallDetails(PlayerFailure failure, long positionMs) {
        Attempt attempt = getLast();
        if (attempt == null) {
            return;
        }
        long now = sClock.now();
        long throughput = getRecentThroughputKbps(attempt, now);
        // Unknown values become null details. Example: video loaded to 65,000 ms while playback is
        // at 60,000 ms gives videoLoadedAheadMs 5000.
        failure
                .detail("videoLoadedAheadMs", attempt.videoLoadedToMs >= 0 ? attempt.videoLoadedToMs - positionMs : null)
                .detail("audioLoadedAheadMs", attempt.audioLoadedToMs >= 0 ? attempt.audioLoadedToMs - positionMs : null)
                .detail("videoLoadAgoMs", attempt.videoLoadedAt >= 0 ? now - attempt.videoLoadedAt : null)
                .detail("audioLoadAgoMs", attempt.audioLoadedAt >= 0 ? now - attempt.audioLoadedAt : null)
                .detail("recentThroughputKbps", throughput >= 0 ? throughput : null)
                .detail("videoBitrateKbps", attempt.videoBitrateKbps > 0 ? attempt.videoBitrateKbps : null)
                .detail("videoAverageBitrateKbps", attempt.videoAverageKbps > 0 ? attempt.videoAverageKbps : null);
    }

    /** Is the recent throughput at least the video bitrate? */
    public static boolean isFastEnough() {
        // False when there is no attempt or no known bitrate, and also when throughput is unknown,
        // since -1 never reaches a positive need.
        Attempt attempt = getLast();
        int neededKbps = getNeededKbps(attempt);
        if (neededKbps <= 0) {
            return false;
        }
        return getRecentThroughputKbps(attempt, sClock.now()) >= neededKbps;
    }

    /**
     * Requires a known throughput, so when no loads are in the window both this and isFastEnough
     * return false.
     */
    public static boolean isTooSlow() {
        Attempt attempt = getLast();
        int neededKbps = getNeededKbps(attempt);
        if (neededKbps <= 0) {
            return false;
        }
        long throughput = getRecentThroughputKbps(attempt, sClock.now());
        return throughput >= 0 && throughput < neededKbps;
    }

    /** The average bitrate if known, else the declared one. */
    private static int getNeededKbps(Attempt attempt) {
        // The average from the content length is preferred because the declared bitrate is a
        // peak-like value that can overstate the need.
        if (attempt == null) {
            return -1;
        }
        if (attempt.videoAverageKbps > 0) {
            return attempt.videoAverageKbps;
        }
        return attempt.videoBitrateKbps;
    }

    /** Throughput over the recent loads, {@code -1} if unknown. */
    private static long getRecentThroughputKbps(Attempt attempt, long now) {
        // Re-checks the window because time may have passed since the last onLoad trimmed the
        // deque.
        long bytes = 0;
        long ms = 0;
        for (long[] load : attempt.recentLoads) {
            if (now - load[0] <= RECENT_LOADS_MS) {
                bytes += load[1];
                ms += load[2];
            }
        }
        // Bytes times 8 over milliseconds gives kilobits per second; for example, 1,250,000 bytes
        // in 2000 ms gives 5000 kbps.
        return ms > 0 ? bytes * 8 / ms : -1;
    }

    public static void onPlaying(boolean playing) {
        long now = sClock.now();

        // The stretch is tracked per video even before any attempt exists.
        onStretch(playing, now);

        Attempt attempt = getLast();
        if (attempt == null) {
            return;
        }

        // Playing ends an open stall and starts the play timer only if it isn't already running,
        // so repeated true calls don't reset it.
        if (playing) {
            if (attempt.stallSince >= 0) {
                attempt.stallMs += now - attempt.stallSince;
                attempt.stallSince = -1;
            }
            if (attempt.playingSince < 0) {
                attempt.playingSince = now;
                sIsChangedSinceFailure = true;
            }
            attempt.hasPlayed = true; // Buffering counts as a stall only after this.
        } else if (attempt.playingSince >= 0) {
            // Stopping folds the running time into playedMs; a stop with no running timer changes
            // nothing.
            attempt.playedMs += now - attempt.playingSince;
            attempt.playingSince = -1;
            sIsChangedSinceFailure = true;
        }
    }

    private static void onStretch(boolean playing, long now) {
        if (sVideoId == null) {
            return;
        }

        // A stretch is running when it has started and has no end yet.
        boolean isPlaying = sStretchStart >= 0 && sStretchEnd < 0;

        if (playing && !isPlaying) {
            // Example: the last stretch ended at 10,000 and playing resumes at 13,000, so
            // stoppedBefore is 3000; it is -1 for the first stretch.
            sStoppedBeforeMs = sStretchEnd >= 0 ? now - sStretchEnd : -1;
            sStretchStart = now;
            sStretchEnd = -1;
        } else if (!playing && isPlaying) {
            sStretchEnd = now;
        }
    }

    /** How long the current or last stretch played, and how long playback was stopped after and before it. */
    static JSONObject getPlaying(String videoId) {
        // Null for another video or before anything has played.
        if (videoId == null || !videoId.equals(sVideoId) || sStretchStart < 0) {
            return null;
        }

        long now = sClock.now();
        JSONObject result = new JSONObject();
        try {
            // A running stretch is measured up to now, and stoppedForMs is null while it runs.
            result.put("forMs", (sStretchEnd >= 0 ? sStretchEnd : now) - sStretchStart);
            result.put("stoppedForMs", sStretchEnd >= 0 ? now - sStretchEnd : JSONObject.NULL);
            result.put("stoppedBeforeMs", sStoppedBeforeMs >= 0 ? sStoppedBeforeMs : JSONObject.NULL);
        } catch (JSONException e) {
            // Rethrown unchecked so callers don't have to handle it.
            throw new IllegalStateException(e);
        }
        return result;
    }

    public static void onBuffering() {
        // Buffering first stops the play timer and closes the current stretch.
        onPlaying(false);

        Attempt attempt = getLast();
        long now = sClock.now();

        // A stall counts only after the attempt has played once, and an open stall is not counted
        // twice.
        if (attempt == null || !attempt.hasPlayed || attempt.stallSince >= 0) {
            return;
        }

        // Buffering right after a seek isn't a stall.
        if (sLastSeekMs < 0 || now - sLastSeekMs >= DISC_BUFFERING_MS) {
            // Example: a seek at 5000 and buffering at 6500 gives 1500 < 2000, so it is not a
            // stall; buffering at 7500 is a stall.
            attempt.stalls++;
            attempt.stallSince = now;
            sIsChangedSinceFailure = true;
        }
    }

    public static void onSeek() {
        // A seek ends any open stall at the seek time, so post-seek buffering isn't added to it.
        sLastSeekMs = sClock.now();

        Attempt attempt = getLast();
        if (attempt != null && attempt.stallSince >= 0) {
            attempt.stallMs += sLastSeekMs - attempt.stallSince;
            attempt.stallSince = -1;
        }
    }

    public static void onVideoRendered() {
        Attempt attempt = getLast();
        if (attempt != null) {
            attempt.isVideoRendered = true;
        }
        // Rendering a frame marks the video as worked even if it failed earlier in this attempt.
        setStatus(true, STATUS_WORKED);
    }

    /**
     * Changes on every new attempt and on every reset.
     */
    public static long getAttemptId() {
        return sAttemptId;
    }

    public static boolean isVideoRendered() {
        Attempt attempt = getLast();
        return attempt != null && attempt.isVideoRendered;
    }

    public static int getStalls() {
        Attempt attempt = getLast();
        return attempt != null ? attempt.stalls : 0;
    }

    /**
     * Includes a stall still in progress, measured up to now.
     */
    public static long getStallMs() {
        Attempt attempt = getLast();
        return attempt != null ? attempt.stallMs + (attempt.stallSince >= 0 ? sClock.now() - attempt.stallSince : 0) : 0;
    }

    public static long getPlayedMs() {
        Attempt attempt = getLast();
        // Includes the running play time, measured up to now.
        return attempt != null ? attempt.playedMs + (attempt.playingSince >= 0 ? sClock.now() - attempt.playingSince : 0) : 0;
    }

    /**
     * Replaces the average bitrates per itag with the ones of the given formats.
     */
    public static void onFormats(List<MediaFormat> formats) {
        // Cleared first so averages never carry over from an earlier call; a null list leaves the
        // map empty.
        sAverageKbps.clear();

        if (formats == null) return;

        for (MediaFormat f : formats) {
            long clen = f != null ? Helpers.parseLong(f.getClen()) : -1;
            int duration = f != null ? f.getApproxDurationMs() : 0;
            // Entries without an itag, a positive content length or a positive duration are
            // skipped.
            if (f == null || f.getITag() == null || clen <= 0 || duration <= 0) continue;

            // Example: 12,500,000 bytes over 100,000 ms gives 1000 kbps. Keys are itags, which
            // getAverageKbps matches against the track's Format.id.
            sAverageKbps.put(f.getITag(), (int) (clen * 8 / duration));
        }
    }

    public static void onSource(String client, String protocol) {
        // Stored for attempts built later; existing attempts keep the values they copied.
        sClient = client;
        sProtocol = protocol;
    }

    public static String getClient() {
        return sClient;
    }

    public static String getProtocol() {
        return sProtocol;
    }

    public static void onSoundBack(long ms) {
        Attempt attempt = getLast();
        // Only the first value is kept, and only for attempts that have audio.
        if (attempt == null || attempt.audio == null || attempt.soundBackMs >= 0) {
            return;
        }

        attempt.soundBackMs = ms;
        sIsChangedSinceFailure = true;
    }

    public static void onAudioPlayed() {
        setStatus(false, STATUS_WORKED);
    }

    /**
     * Besides the status, this makes the next onTracks with the same formats a new AFTER_FAILURE
     * attempt.
     */
    public static void onStreamFailed(boolean isVideo) {
        setStatus(isVideo, STATUS_FAILED);
        sIsLastFailed = true;
    }

    /**
     * Counts the playback so far and saves the attempts, if the video failed and anything changed since.
     */
    public static void flush(Context context, boolean prioritize) {
        // Stats are counted on every flush, even when nothing is saved; countSoFar does not mark
        // the attempt counted.
        countSoFar(getLast());

        // Saving needs a tracked video, a failure recorded through snapshot(), and a change since
        // the last save.
        if (sVideoId == null || !sHasFailed || !isChangedSinceFailure()) {
            return;
        }

        // Always saved under the session start key, so later saves for the same video replace or
        // extend the same entry.
        PlayerFailureLog.instance(context).recordFormats(sVideoId, sSessionStart, toJson(context), prioritize);

        // Cleared after saving so an unchanged state is not saved again.
        sIsChangedSinceFailure = false;
    }

    public static String getVideoId() {
        return sVideoId;
    }

    /** The video is over: saves the attempts if needed and resets the state. */
    public static void end(Context context) {
        // Same save condition as flush, without priority and without counting first; reset()
        // counts afterwards.
        if (sVideoId != null && sHasFailed && isChangedSinceFailure()) {
            PlayerFailureLog.instance(context).recordFormats(sVideoId, sSessionStart, toJson(context), false);
        }

        reset();
    }

    /** A running playing or stall timer counts as a change too. */
    private static boolean isChangedSinceFailure() {
        // While a timer runs, the saved playedMs or stallMs would differ on every save, so a
        // running timer counts as a change.
        Attempt attempt = getLast();
        return sIsChangedSinceFailure ||
                attempt != null && (
                        attempt.playingSince >= 0 ||
                        attempt.stallSince >= 0
                );
    }

    /**
     * Called for a failure of the current video: marks it failed so flush and end start saving.
     * The returned JSON already holds the current state, so the change flag is cleared, and
     * sIsLastFailed makes the next onTracks a new attempt.
     */
    static JSONObject snapshot(Context context, String videoId) {
        if (videoId == null || !videoId.equals(sVideoId)) {
            return null;
        }
        sHasFailed = true;
        sIsChangedSinceFailure = false;
        sIsLastFailed = true;
        return toJson(context);
    }

    static void resetForTesting() {
        // Also drops the context, so count() sends no stats until the next onNewVideo.
        sContext = null;
        reset();
    }

    private static void reset() {
        // Closes and counts the last attempt before the lists are cleared; sContext and
        // sAverageKbps are kept.
        stopTimers(getLast());

        count(getLast());

        sOfferedVideo.clear();
        sOfferedAudio.clear();
        sLastSeekMs = -1;

        // Changes the id so anything holding the old one sees that the video is gone.
        sAttemptId++;

        sVideoId = null;
        sStretchStart = -1;
        sStretchEnd = -1;
        sStoppedBeforeMs = -1;
        sClient = null;
        sProtocol = null;
        sAttempts.clear();
        sHosts.clear();
        sSourceHosts = new ArrayList<>();
        sHasFailed = false;
        sIsChangedSinceFailure = false;
        sIsLastFailed = false;
    }

    private static void setStatus(boolean isVideo, String status) {
        Attempt attempt = getLast();
        // Ignored when the attempt has no description for that track.
        if (attempt == null || (isVideo ? attempt.video : attempt.audio) == null) {
            return;
        }

        String prev = isVideo ? attempt.videoStatus : attempt.audioStatus;
        // Repeating the current status is not a change and does not trigger a new save.
        if (status.equals(prev)) {
            return;
        }

        if (isVideo) {
            attempt.videoStatus = status;
        } else {
            attempt.audioStatus = status;
        }

        sIsChangedSinceFailure = true;
    }

    /** Counts the attempt's final played time once. */
    private static void count(Attempt attempt) {
        // Marked counted only when countPlayed accepts the attempt; an attempt skipped as too
        // short stays uncounted.
        if (attempt != null && sContext != null && !attempt.isCounted && countPlayed(attempt, attempt.playedMs)) {
            attempt.isCounted = true;
        }
    }

    private static void countSoFar(Attempt attempt) {
        // Counts the time so far, including a running play timer, without marking the attempt
        // counted; countPlayed sends only the change since the last count.
        if (attempt == null || sContext == null || attempt.isCounted) {
            return;
        }

        countPlayed(attempt, attempt.playedMs + (attempt.playingSince >= 0 ? sClock.now() - attempt.playingSince : 0));
    }

    private static String known(String status, String fallback) {
        // An "unknown" status falls back to the status already counted, so a retry that hasn't
        // reported yet does not undo its predecessor's counted result.
        return STATUS_UNKNOWN.equals(status) && fallback != null ? fallback : status;
    }

    /** Adds what changed since the last count to the playback stats. */
    private static boolean countPlayed(Attempt attempt, long playedMs) {
        String videoStatus = attempt.video != null ? known(attempt.videoStatus, attempt.countedVideoStatus) : null;
        String audioStatus = attempt.audio != null ? known(attempt.audioStatus, attempt.countedAudioStatus) : null;
        // countedMs is -1 until the first accepted count; a retry starts at 0, so it is never a
        // first.
        final boolean isFirst = attempt.countedMs < 0;
        boolean hasVideoProblem = STATUS_FAILED.equals(attempt.videoStatus);
        boolean hasAudioProblem = STATUS_FAILED.equals(attempt.audioStatus);
        boolean hasProblem = hasVideoProblem || hasAudioProblem;
        // Example: a first count at 8000 ms with no failure is skipped; a later count at 12,000 ms
        // is accepted.
        if (isFirst && playedMs < MIN_COUNTED_MS && !hasProblem) {
            // Too short to count, unless it failed.
            return false;
        }

        // Example: counted at 12,000 ms and now at 20,000 ms gives a delta of 8000.
        long playedDelta = playedMs - Math.max(attempt.countedMs, 0);
        // Each value is the current status result minus what was counted before, so the stats
        // receive only the change.
        int videoWorked = PlayerFailureLog.is(videoStatus, STATUS_WORKED) - PlayerFailureLog.is(attempt.countedVideoStatus, STATUS_WORKED);
        int videoFailed = PlayerFailureLog.is(videoStatus, STATUS_FAILED) - PlayerFailureLog.is(attempt.countedVideoStatus, STATUS_FAILED);
        int audioWorked = PlayerFailureLog.is(audioStatus, STATUS_WORKED) - PlayerFailureLog.is(attempt.countedAudioStatus, STATUS_WORKED);
        int audioFailed = PlayerFailureLog.is(audioStatus, STATUS_FAILED) - PlayerFailureLog.is(attempt.countedAudioStatus, STATUS_FAILED);

        // Recorded before sending, so a send that throws is not repeated on the next count.
        attempt.countedMs = playedMs;
        attempt.countedVideoStatus = videoStatus;
        attempt.countedAudioStatus = audioStatus;

        // Returns true so an attempt with nothing new is still treated as counted.
        if (!isFirst && playedDelta == 0 && videoWorked == 0 && videoFailed == 0 && audioWorked == 0 && audioFailed == 0) {
            // Nothing new to count.
            return true;
        }

        // A failure in the stats call is swallowed, and the attempt still counts as counted.
        try {
            PlayerFailureLog.instance(sContext).countPlayback(
                    getStatsVideo(attempt.video), getStatsAudio(attempt.audio),
                    isFirst ? 1 : 0, playedDelta, videoWorked, videoFailed, audioWorked, audioFailed);
        } catch (RuntimeException ignored) {
            // Stats are best effort.
        }

        return true;
    }

    /** "codec family heightp[fps]", or the description itself if it doesn't match. */
    static String getStatsVideo(String video) {
        // Returns the description unchanged when it doesn't match the width x height pattern.
        if (video == null) {
            return null;
        }
        Matcher matcher = VIDEO.matcher(video);
        if (!matcher.matches()) {
            return video;
        }

        // Uses the smaller side so portrait and landscape match; for example, "1920x1080 avc1
        // 30fps" becomes "avc 1080p30".
        int height = Math.min(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
        String fps = matcher.group(4) != null ? matcher.group(4) : "";
        return getCodecFamily(matcher.group(3)) + " " + height + "p" + fps;
    }

    /** The codec family of the first word of the audio description. */
    static String getStatsAudio(String audio) {
        // Only the first word is used; for example, "mp4a 128kbps" maps to "mp4a".
        return audio != null ? getCodecFamily(audio.split(" ")[0]) : null;
    }

    private static void stopTimers(Attempt attempt) {
        if (attempt == null) {
            return;
        }

        long now = sClock.now();

        // Folds running time into the totals and stops both timers, so later reads don't keep
        // growing.
        if (attempt.playingSince >= 0) {
            attempt.playedMs += now - attempt.playingSince;
            attempt.playingSince = -1;
        }

        if (attempt.stallSince >= 0) {
            attempt.stallMs += now - attempt.stallSince;
            attempt.stallSince = -1;
        }
    }

    private static void addOffered(Set<String> set, List<FormatItem> items, boolean isVideo) {
        if (items == null) {
            return;
        }
        for (FormatItem item : items) {
            String desc = isVideo ? PlayerFailure.describeVideo(item) : PlayerFailure.describeAudio(item);
            // The cap is checked per item, so once 30 are stored new descriptions are dropped;
            // duplicates never take a slot.
            if (desc != null && set.size() < MAX_OFFERED) {
                set.add(desc);
            }
        }
    }

    private static Attempt getLast() {
        return sAttempts.isEmpty() ? null : sAttempts.get(sAttempts.size() - 1);
    }

    private static JSONObject toJson(Context context) {
        PlayerData data = PlayerData.instance(context);
        String reqVideo = PlayerFailure.describeVideo(data.getFormat(FormatItem.TYPE_VIDEO));
        String reqAudio = PlayerFailure.describeAudio(data.getFormat(FormatItem.TYPE_AUDIO));

        JSONObject root = new JSONObject();
        try {
            // No format in the settings means "auto".
            JSONObject requested = new JSONObject();
            // Requested statuses come from the attempts: the status of the first matching attempt,
            // or not_attempted if none matched.
            requested.put("video", reqVideo != null ? reqVideo : AUTO);
            requested.put("videoStatus", getRequestedStatus(reqVideo, true));
            requested.put("audio", reqAudio != null ? reqAudio : AUTO);
            requested.put("audioStatus", getRequestedStatus(reqAudio, false));
            root.put("requested", requested);

            JSONArray attempted = new JSONArray();
            for (Attempt attempt : sAttempts) {
                attempted.put(toJson(attempt));
            }
            root.put("attempted", attempted);

            // "final" repeats the last attempted entry, or is null when nothing was tried.
            Attempt last = getLast();
            root.put("final", last != null ? toJson(last) : JSONObject.NULL);

            JSONObject offered = new JSONObject();
            offered.put("video", new JSONArray(sOfferedVideo));
            offered.put("audio", new JSONArray(sOfferedAudio));
            root.put("offered", offered);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return root;
    }

    private static int getBitrateKbps(FormatItem item) {
        // Returns kbps from the track's format bitrate, or -1 when the bitrate is missing or not
        // positive.
        int bitrate = item != null && item.getTrack() != null && item.getTrack().format != null ? item.getTrack().format.bitrate : -1;
        return bitrate > 0 ? bitrate / 1000 : -1;
    }

    private static int getAverageKbps(FormatItem item) {
        // Returns -1 when there is no format id or onFormats gave no average for it.
        String fmtId = item != null && item.getTrack() != null && item.getTrack().format != null ? item.getTrack().format.id : null;
        Integer value = fmtId != null ? sAverageKbps.get(fmtId) : null;
        return value != null ? value : -1;
    }

    private static JSONObject toJson(Attempt attempt) throws JSONException {
        JSONObject object = new JSONObject();
        long now = sClock.now();
        // Running timers are included up to now without being stopped, so saving does not change
        // the attempt.
        long playedMs = attempt.playedMs + (attempt.playingSince >= 0 ? now - attempt.playingSince : 0);
        long stallMs = attempt.stallMs + (attempt.stallSince >= 0 ? now - attempt.stallSince : 0);

        object.put("video", nullable(attempt.video));
        object.put("videoStatus", attempt.video != null ? attempt.videoStatus : JSONObject.NULL);
        object.put("videoDecoder", nullable(attempt.videoDecoder));
        object.put("audio", nullable(attempt.audio));
        object.put("audioStatus", attempt.audio != null ? attempt.audioStatus : JSONObject.NULL);
        object.put("audioDecoder", nullable(attempt.audioDecoder));
        object.put("droppedFrames", attempt.droppedFrames);
        object.put("playedMs", playedMs);
        if (attempt.soundBackMs >= 0) {
            object.put("soundBackMs", attempt.soundBackMs);
        }
        object.put("stalls", attempt.stalls);
        object.put("stallMs", stallMs);
        // Throughput over the attempt's lifetime, unlike the 30 s window used for stalls.
        object.put("throughputKbps", attempt.loadMs > 0 ? attempt.loadedBytes * 8 / attempt.loadMs : JSONObject.NULL);
        object.put("videoBitrateKbps", attempt.videoBitrateKbps > 0 ? attempt.videoBitrateKbps : JSONObject.NULL);
        object.put("hosts", new JSONArray(attempt.hosts));
        object.put("client", nullable(attempt.client));
        object.put("protocol", nullable(attempt.protocol));
        // reason is never null, because the constructor sets it.
        object.put("reason", attempt.reason);

        return object;
    }

    /** The status of the first attempt that matches the requested format; any attempt if it's "auto". */
    private static String getRequestedStatus(String requested, boolean isVideo) {
        for (Attempt attempt : sAttempts) {
            String offered = isVideo ? attempt.video : attempt.audio;
            // A null requested value (auto) matches the first attempt with any description of that
            // kind; otherwise matching uses codec family and size instead of exact text.
            if (offered == null || requested != null && !(isVideo ? isSameVideo(requested, offered) : isSameAudio(requested, offered))) {
                continue;
            }
            return isVideo ? attempt.videoStatus : attempt.audioStatus;
        }
        return STATUS_NOT_ATTEMPTED;
    }

    static boolean isSameVideo(String requested, String asked) {
        Matcher a = VIDEO.matcher(requested);
        Matcher b = VIDEO.matcher(asked);
        if (!a.matches() || !b.matches()) {
            // Descriptions outside the pattern must match exactly.
            return requested.equals(asked);
        }
        // Same codec family and longer side, frame rates within 1 fps if both are known.
        int heightA = Math.max(Integer.parseInt(a.group(1)), Integer.parseInt(a.group(2)));
        int heightB = Math.max(Integer.parseInt(b.group(1)), Integer.parseInt(b.group(2)));
        boolean sameFrameRate =
                a.group(4) == null || b.group(4) == null || Math.abs(Integer.parseInt(a.group(4)) - Integer.parseInt(b.group(4))) <= 1;
        return heightA == heightB && getCodecFamily(a.group(3)).equals(getCodecFamily(b.group(3))) && sameFrameRate;
    }

    /**
     * Compares the codec families of the first words of both descriptions.
     */
    static boolean isSameAudio(String requested, String asked) {
        // Only the first word of each description is compared.
        return getCodecFamily(requested.split(" ")[0]).equals(getCodecFamily(asked.split(" ")[0]));
    }

    /** Maps codec tags that denote the same codec ("avc1" and "avc3") to one family name. */
    private static String getCodecFamily(String codec) {
        // Case is ignored; codecs not listed are compared as their lower-case tag.
        switch (codec.toLowerCase(Locale.ROOT)) {
            case "avc1":
            case "avc3": return "avc";
            case "hvc1":
            case "hev1": return "hevc";
            case "vp09": return "vp9";
            case "av01": return "av1";
            default: return codec.toLowerCase(Locale.ROOT);
        }
    }

    private static Object nullable(Object value) {
        // JSONObject drops keys with a plain null, so JSONObject.NULL keeps the key in the output.
        return value != null ? value : JSONObject.NULL;
    }

    /**
     * Returns milliseconds; the default is System.currentTimeMillis.
     */
    interface Clock {
        long now();
    }

    /** Shorter first attempts aren't counted, unless they failed. */
    private static final long MIN_COUNTED_MS = 10_000;
    /**
     * Buffering this soon after a seek isn't counted as a stall.
     */
    private static final long DISC_BUFFERING_MS = 2_000;

    /**
     * Set by onVideoRendered and onAudioPlayed.
     */
    public static final String STATUS_WORKED = "worked";
    /**
     * Set by onStreamFailed.
     */
    public static final String STATUS_FAILED = "failed";

    // width x height codec [fps]
    private static final Pattern VIDEO = Pattern.compile("^(\\d+)x(\\d+) (\\S+)(?: (\\d+)fps)?$");

    /**
     * Everything known about one format combination. Timers are -1 while stopped, and the counted*
     * fields hold what the playback stats have already received.
     */
    private static final class Attempt {
        /**
         * The description from the tracks, fixed at construction; video may later be filled from
         * the played format, but isSameFormats compares this value.
         */
        final String trackVideo;
        String video;
        String videoStatus = STATUS_UNKNOWN;
        String videoDecoder;
        final String audio;
        String audioStatus = STATUS_UNKNOWN;
        String audioDecoder;
        // Taken from the played format later if the track didn't have it.
        int videoBitrateKbps = -1;
        /**
         * Copied from the current client and protocol when the attempt is built.
         */
        final String client;
        final String protocol;
        int droppedFrames;
        long playedMs;
        // Average bitrate from the format's content length and duration.
        int videoAverageKbps = -1;
        String reason;
        /**
         * -1 until onSoundBack reports a value.
         */
        long soundBackMs = -1;
        int stalls;
        boolean hasPlayed;
        /**
         * Set once the final played time was accepted by countPlayed; later count() calls then do
         * nothing.
         */
        boolean isCounted;

        long stallMs;
        /**
         * -1 until the first accepted count; after that, the played time the stats already
         * include.
         */
        long countedMs = -1;
        String countedVideoStatus;
        String countedAudioStatus;

        long loadedBytes;
        long loadMs;
        // {time, bytes, ms} of the recent loads.
        final ArrayDeque<long[]> recentLoads = new ArrayDeque<>();

        boolean isVideoRendered;
        // Wall time of the last load and the media position loaded to, per track.
        long videoLoadedAt = -1;
        long videoLoadedToMs = -1;
        long audioLoadedAt = -1;
        long audioLoadedToMs = -1;

        /**
         * Start times of the running play and stall timers, or -1 when stopped.
         */
        long playingSince = -1;
        long stallSince = -1;
        final List<Integer> hosts = new ArrayList<>();
        /**
         * Source number from useSource; -1 until the attempt is tied to a source.
         */
        long source = -1;

        Attempt(String trackVideo, String audio) {
            this.trackVideo = trackVideo;
            this.video = trackVideo;
            this.audio = audio;
            this.client = sClient;
            this.protocol = sProtocol;
            this.reason = REASON_FIRST;
        }

        /**
         * Uses trackVideo, so filling video from the played format does not make a later onTracks
         * with the same tracks look like a change.
         */
        boolean isSameFormats(Attempt other) {
            return Helpers.equals(this.trackVideo, other.trackVideo) && Helpers.equals(this.audio, other.audio);
        }
    }

}
