/*
 * Collects one playback failure through chained setters, then hands it to PlayerFailureLog, which
 * reads it back through toJson, getSignature, getTs and getStateSource. An instance can only come
 * from create(), which captures uptime, the selected and effective engine, recent commands and
 * playback settings at the moment of the failure. record() or recordNow() then snapshots format
 * attempts, playing state and protection for mVideoId, so the video id and any withoutState() call
 * must come before it. Each instance is recorded at most once. A failing snapshot or settings step
 * is swallowed so that diagnostics never break playback.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.youtubeapi.videoinfo.V2.ClientAttempts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One player stream failure, serialized to JSON for {@link PlayerFailureLog}.<br/>
 * <br/>
 * A failure report assembles information from several sources:<br/>
 * formats, playing state and protection - from {@link FormatAttempts} and {@link ProtectionStatuses},<br/>
 * stack traces and causes - from the caught {@link Throwable}.
 *
 * @see PlayerFailureLog
 * @see FormatAttempts
 */
public final class PlayerFailure {
    /**
     * Kind strings are stored as mKind and written as "kind". error() adds bottom and outer frames
     * only when the kind equals "crash".
     */
    public static final String KIND_ENGINE_ERROR = "engine_error";
    public static final String KIND_TRACK_LOAD_ERROR = "track_load_error";
    public static final String KIND_STALL = "stall";
    public static final String KIND_EMPTY_FORMATS = "empty_formats";
    public static final String KIND_UNPLAYABLE = "unplayable";
    public static final String KIND_FORMAT_ERROR = "format_error";
    
    /**
     * Track names passed to http(). Only audio and video pick a format description there; text and
     * other leave "format" out.
     */
    public static final String TRACK_AUDIO = "audio";
    public static final String TRACK_VIDEO = "video";
    public static final String TRACK_TEXT = "text";
    public static final String TRACK_OTHER = "other";
    
    /**
     * Protocol labels given to source() are written unchanged under player.protocol.
     */
    public static final String PROTOCOL_DASH = "dash";
    public static final String PROTOCOL_DASH_LIVE = "dash_live";
    public static final String PROTOCOL_HLS = "hls";
    public static final String PROTOCOL_SABR = "sabr";
    public static final String PROTOCOL_URL_LIST = "url_list";
    
    /**
     * Domains recognized by {@link #describeHost(String)}.
     */
    private static final String[] KNOWN_DOMAINS = {"googlevideo.com", "youtube.com"};
    /**
     * Returned by describeHost for any non-empty host outside KNOWN_DOMAINS.
     */
    private static final String HOST_OTHER = "other";
    
    /**
     * How many top frames of a crash's outer exception <br/>
     * are added after a "--- thrown as …" separator.
     */
    private static final int CRASH_OUTER_FRAMES = 12;
    /** How many bottom frames of a crash are taken from the stack. */
    private static final int CRASH_BOTTOM_FRAMES = 8;
    /**
     * Limit on frames taken from the top of the root cause's stack. In a crash, frames past it
     * count toward the bottom tail.
     */
    private static final int MAX_STACK_FRAMES = 20;
    /**
     * Limit on listed causes, which also ends the walk on a cyclic chain that the self-check in
     * error() misses.
     */
    private static final int MAX_CAUSES = 8;
    
    private final Context mContext;
    private final String mKind;
    /**
     * Key for all snapshots taken in record() and recordNow(); set by videoId() or video().
     */
    private String mVideoId;
    /**
     * Set through at() and read back by the log through getTs(); toJson writes the ts it is given
     * instead.
     */
    private long mTs;
    /**
     * -1 marks unknown or dropped by withoutState(), and toJson omits the field while it is
     * negative.
     */
    private long mSinceProcessStartMs = -1;
    /**
     * Boxed fields stay null until set, so putOpt leaves their keys out of the JSON.
     */
    private Long mPositionMs;
    private Long mDurationMs;
    private Boolean mStartedPlaying;
    private boolean mIsEmbed;
    private Boolean mIsLive;
    private JSONArray mCommands;
    private String mEngineSelected;
    private String mEngineEffective;
    private String mClient;
    private String mProtocol;
    private String mVideoFormat;
    private String mAudioFormat;
    private JSONObject mPlayability;
    private JSONObject mHttp;
    /**
     * Kept apart from mHttp so getSignature can include the code.
     */
    private Integer mHttpCode;
    private List<ClientAttempts.Attempt> mClientAttempts;
    /**
     * Null when error() was never called; error(null) leaves it as an empty object, which toJson
     * still writes.
     */
    private JSONObject mError;
    private JSONObject mDetails;
    /**
     * Written in insertion order as "actions", an empty array when no action was added.
     */
    private final List<String> mActions = new ArrayList<>();
    /**
     * Captured in create(), at the time of the failure.
     */
    private JSONObject mSettings;
    /**
     * Class simple name and scrubbed message, kept outside mError for getSignature.
     */
    private String mErrorClass;
    private String mErrorMessage;
    private JSONObject mFormats;
    private JSONObject mPlaying;
    private JSONArray mProtection;
    /**
     * Blocks a second trip to the log, even when the first attempt threw before reaching it.
     */
    private boolean mIsRecorded;
    /**
     * Cleared only by withoutState(); read at record time and by getStateSource.
     */
    private boolean mIsStateIncluded = true;
    
    private PlayerFailure(Context context, String kind) {
        // The application context is kept so that the record does not hold an activity while it
        // waits for the log.
        mContext = context.getApplicationContext();
        mKind = kind;
    }
    
    /**
     * Package-level entry so other diagnostics classes scrub text the same way.
     */
    static String scrub(String text) {
        return Scrubber.scrub(text);
    }
    
    /**
     * Values that must reflect the failure moment are captured here rather than when record() runs
     * later.
     */
    public static PlayerFailure create(Context context, String kind) {
        PlayerFailure res = new PlayerFailure(context, kind);
        
        res.mSinceProcessStartMs = VideoStarts.getSinceProcessStartMs();
        res.mEngineSelected = Utils.getNetworkEngineId(
                PlayerTweaksData.instance(context).getPlayerDataSource());
        // Commands up to the moment of the failure
        res.mCommands = PlayerCommands.snapshot();
        
        // Runs before any builder method on this record can call scrub().
        Scrubber.update(context);
        
        // A failing part must not drop the whole record
        try {
            // On failure mSettings stays null and "settings" is left out of the JSON.
            res.mSettings = DiagnosticsReport.buildPlaybackSettings(context);
        } catch (JSONException | RuntimeException e) {
            // A diagnostic line must not crash the player
        }
        
        try {
            // On failure the player object just lacks engineEffective.
            res.mEngineEffective = Utils.getEffectiveNetworkEngine(context);
        } catch (RuntimeException e) {
            // Same
        }
        
        return res;
    }
    
    public String getKind() {
        return mKind;
    }
    
    public PlayerFailure videoId(String videoId) {
        mVideoId = videoId;
        return this;
    }
    
    public PlayerFailure at(long ts) {
        mTs = ts;
        return this;
    }
    
    long getTs() {
        return mTs;
    }
    
    /**
     * A null video leaves any earlier id and live flag as they were; otherwise it overwrites an id
     * set by videoId().
     */
    public PlayerFailure video(Video video) {
        if (video != null) {
            mVideoId = video.videoId;
            mIsLive = video.isLive;
        }
        return this;
    }
    
    public PlayerFailure embed(boolean isEmbed) {
        mIsEmbed = isEmbed;
        return this;
    }
    
    public PlayerFailure playback(long positionMs, long durationMs, boolean startedPlaying) {
        // Stays null, and so out of the JSON, when only position() is used.
        mStartedPlaying = startedPlaying;
        return position(positionMs, durationMs);
    }
    
    public PlayerFailure position(long positionMs, long durationMs) {
        mPositionMs = positionMs;
        mDurationMs = durationMs;
        return this;
    }
    
    public PlayerFailure formats(FormatItem videoFormat, FormatItem audioFormat) {
        // Descriptions are computed immediately; a null item gives null and the key is omitted.
        mVideoFormat = describeVideo(videoFormat);
        mAudioFormat = describeAudio(audioFormat);
        return this;
    }
    
    public PlayerFailure source(String client, String protocol) {
        mClient = client;
        mProtocol = protocol;
        return this;
    }
    
    /**
     * Player engine error together with its type and renderer index.
     */
    public PlayerFailure engineError(int type, int rendererIndex, Throwable error) {
        // error() replaces mError first, so type and rendererIndex go into the fresh object; a
        // later error() call would drop them. An unlisted type code n is written as "TYPE_n".
        error(error);
        try {
            mError.put("type", getTypeName(type));
            mError.put("rendererIndex", rendererIndex);
        } catch (JSONException e) {
            // org.json put throws only for a null name or a non-finite number, so it is rethrown
            // unchecked to keep the chain fluent.
            throw new IllegalStateException(e);
        }
        return this;
    }
    
    /**
     * Exception itself: class, scrubbed message, cause chain and the stack of the root cause.
     * For a crash the bottom frames and the outer exception's frames are added too.
     */
    public PlayerFailure error(Throwable error) {
        // Replaced on every call, so the latest error wins. For a null error the class and message
        // fields keep values from any earlier call.
        mError = new JSONObject();
        if (error == null) {
            return this;
        }
        mErrorClass = error.getClass().getSimpleName();
        mErrorMessage = scrub(error.getMessage());
        
        JSONArray causes = new JSONArray();
        // depth guard: a cause chain may be cyclic
        int causesCount = 0;
        Throwable root = error;
        Throwable cause = error.getCause();
        // The post-increment allows at most MAX_CAUSES causes, and cause != root stops a cause
        // that points to itself. Example: A caused by B caused by C lists "B: …" and "C: …", and
        // the stack comes from C.
        while (cause != null && cause != root && causesCount++ < MAX_CAUSES) {
            causes.put(cause.getClass().getSimpleName() + ": " + scrub(cause.getMessage()));
            root = cause;
            cause = cause.getCause();
        }
        
        JSONArray stack = new JSONArray();
        StackTraceElement[] trace = root.getStackTrace();
        putFrames(stack, trace, 0, MAX_STACK_FRAMES);
        if ("crash".equals(mKind)) {
            // Add the bottom frames of a deep stack too
            int deepFrames = trace.length - MAX_STACK_FRAMES;
            if (deepFrames > 0) {
                int tailFrames = Math.min(deepFrames, CRASH_BOTTOM_FRAMES);
                if (deepFrames > tailFrames) {
                    stack.put("... " + (deepFrames - tailFrames) + " more");
                }
                putFrames(stack, trace, trace.length - tailFrames, tailFrames);
            }
            // The top frames of the outer exception, after the root ones
            if (root != error) {
                // Only reached when a cause chain exists, adding up to CRASH_OUTER_FRAMES of the
                // wrapper's own frames.
                stack.put("--- thrown as " + error.getClass().getSimpleName());
                putFrames(stack, error.getStackTrace(), 0, CRASH_OUTER_FRAMES);
            }
        }
        
        try {
            mError.put("class", mErrorClass);
            // JSONObject.NULL keeps the "message" key present even without a message.
            mError.put("message", mErrorMessage != null ? mErrorMessage : JSONObject.NULL);
            mError.put("causes", causes);
            mError.put("stack", stack);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }
    
    private static void putFrames(JSONArray stack, StackTraceElement[] trace, int from, int count) {
        // Both the trace length and the count bound the loop, so short traces need no prior check.
        for (int i = from; i < trace.length && i < from + count; i++) {
            stack.put(trace[i].toString());
        }
    }
    
    public PlayerFailure playability(String status, String reason) {
        // Replaces any earlier playability; missing values become JSON null rather than absent
        // keys.
        mPlayability = new JSONObject();
        try {
            mPlayability.put("status", status != null ? status : JSONObject.NULL);
            mPlayability.put("reason", reason != null ? reason : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }
    
    public PlayerFailure http(int code, String track, Format format) {
        // Without a host, the "host" key is left out.
        return http(code, track, null, format);
    }
    
    /**
     * Host shape: one of the known domains or "other", never the host itself,
     * since a host may point to a region, an ISP or a particular server.
     */
    public static String describeHost(String host) {
        // Null for a missing host, so callers using putOpt skip the key.
        if (host == null || host.isEmpty()) {
            return null;
        }
        
        // Locale.US avoids locale-specific case rules such as the Turkish dotless i.
        host = host.toLowerCase(Locale.US);
        
        for (String domain : KNOWN_DOMAINS) {
            // Matching on the dot-prefixed suffix maps "r1.googlevideo.com" to googlevideo.com but
            // leaves "notgooglevideo.com" as other.
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return domain;
            }
        }
        
        return HOST_OTHER;
    }
    
    /**
     * Player HTTP error. The format is described by the type of the track that carried the error.
     */
    public PlayerFailure http(int code, String track, String host, Format format) {
        // Replaces earlier HTTP details, and mHttpCode too, so the signature follows the last
        // call.
        mHttp = new JSONObject();
        mHttpCode = code;
        try {
            mHttp.put("code", code);
            mHttp.put("track", track);
            // The host is stored as passed; describeHost is not applied here.
            putOpt(mHttp, "host", host);
            
            String formatStr = null;
            if (TRACK_AUDIO.equals(track)) {
                formatStr = describeAudio(format);
            } else if (TRACK_VIDEO.equals(track)) {
                formatStr = describeVideo(format);
            }
            putOpt(mHttp, "format", formatStr);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }
    
    /**
     * Per-client API resolution attempts (see {@link ClientAttempts}).
     */
    public PlayerFailure clientAttempts(List<ClientAttempts.Attempt> attempts) {
        // The list is kept by reference and only read in toJson, so later changes by the caller
        // show up in the record.
        mClientAttempts = attempts;
        return this;
    }
    
    /**
     * Additional context for a failure.
     */
    public PlayerFailure detail(String key, Object value) {
        // Created lazily so "details" is absent when nothing was added. A repeated key overwrites
        // the earlier value.
        if (mDetails == null) {
            mDetails = new JSONObject();
        }
        try {
            mDetails.put(key, value != null ? value : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }
    
    public Object getDetail(String key) {
        return mDetails != null ? mDetails.opt(key) : null;
    }
    
    /**
     * What was done about the failure.
     */
    public PlayerFailure action(String action) {
        mActions.add(action);
        return this;
    }
    
    public List<String> getActions() {
        // The live list is returned, and changes through it alter the written actions.
        return mActions;
    }
    
    /**
     * Sends a record for writing.
     */
    public void record() {
        if (mIsRecorded) {
            return; // already passed through record() or recordNow()
        }
        mIsRecorded = true;
        
        // Snapshots of the current context for mVideoId
        try {
            // Snapshots are taken now, not in create(), and the formats snapshot is taken even
            // when state is excluded.
            mFormats = FormatAttempts.snapshot(mContext, mVideoId);
            mPlaying = mIsStateIncluded ? FormatAttempts.getPlaying(mVideoId) : null;
            mProtection = mIsStateIncluded ? ProtectionStatuses.snapshot(mVideoId) : null;
            PlayerFailureLog.instance(mContext).record(this);
        } catch (RuntimeException e) {
            // The flag is already set, so a failed record is logged and never retried.
            Log.e("PlayerFailure", "Can't record: " + e);
        }
    }
    
    /**
     * Same as {@link #record()}, but hands the record to {@link PlayerFailureLog#recordNow}, for the crash path.
     */
    public void recordNow() {
        if (mIsRecorded) {
            return;
        }
        mIsRecorded = true;
        
        try {
            // Same steps as record(); only the log entry point differs.
            mFormats = FormatAttempts.snapshot(mContext, mVideoId);
            mPlaying = mIsStateIncluded ? FormatAttempts.getPlaying(mVideoId) : null;
            mProtection = mIsStateIncluded ? ProtectionStatuses.snapshot(mVideoId) : null;
            PlayerFailureLog.instance(mContext).recordNow(this);
        } catch (RuntimeException e) {
            Log.e("PlayerFailure", "Can't record: " + e);
        }
    }
    
    /**
     * Drops the playing state, protection, device state, process uptime and commands from the record.
     */
    public PlayerFailure withoutState() {
        // Must precede record() to suppress playing and protection. Settings and engines captured
        // in create() are still kept.
        mIsStateIncluded = false;
        mSinceProcessStartMs = -1;
        mCommands = null;
        return this;
    }
    
    PlayerFailureLog.StateSource getStateSource() {
        if (!mIsStateIncluded) {
            return null;
        }
        
        // Captured now, the state itself is built later
        final Context context = mContext;
        // The AFR switch time is read now; the device state is built only when the log invokes the
        // lambda. Null means no state is wanted.
        final long afrSwitchTimeMs = PlayerData.instance(context).getAfrSwitchTimeMs();
        return () -> DeviceCapabilities.buildState(context, afrSwitchTimeMs);
    }
    
    /**
     * Identity of the failure: kind, video, error and HTTP code, without timing.
     */
    String getSignature() {
        // Boxed nulls become the text "null". For example, a stall for video abc with no error
        // gives "stall|abc|null|null|null", so repeats differing only in time or position match.
        return mKind + '|' + mVideoId + '|' + mErrorClass + '|' + mErrorMessage + '|' + mHttpCode;
    }
    
    /**
     * The log supplies ts and the app and account fields. "repeats" starts at 0 here.
     */
    JSONObject toJson(long ts, String version, int versionCode, int accountId) {
        try {
            JSONObject event = new JSONObject();
            event.put("ts", ts);
            event.put("time", formatUtc(ts));
            event.put("appVersion", version);
            event.put("appVersionCode", versionCode);
            event.put("account", accountId);
            // Build marker
            putOpt(event, "build", "9c15ed775470");
            if (mSinceProcessStartMs >= 0) {
                event.put("sinceProcessStartMs", mSinceProcessStartMs);
            }
            event.put("kind", mKind);
            putOpt(event, "videoId", mVideoId);
            putOpt(event, "live", mIsLive);
            // Only written for embedded playback
            putOpt(event, "embed", mIsEmbed ? true : null);
            putOpt(event, "positionMs", mPositionMs);
            putOpt(event, "durationMs", mDurationMs);
            putOpt(event, "startedPlaying", mStartedPlaying);
            putOpt(event, "playing", mPlaying);
            putOpt(event, "error", mError);
            putOpt(event, "playability", mPlayability);
            putOpt(event, "http", mHttp);
            putOpt(event, "details", mDetails);
            
            // The player object is always written, even when all of its fields are absent.
            JSONObject player = new JSONObject();
            putOpt(player, "engineSelected", mEngineSelected);
            putOpt(player, "engineEffective", mEngineEffective);
            putOpt(player, "client", mClient);
            putOpt(player, "protocol", mProtocol);
            putOpt(player, "video", mVideoFormat);
            putOpt(player, "audio", mAudioFormat);
            event.put("player", player);
            
            putOpt(event, "formats", mFormats);
            putOpt(event, "settings", mSettings);
            
            // A null or empty attempt list omits "clientAttempts"; each attempt's error text goes
            // through scrub().
            if (mClientAttempts != null && !mClientAttempts.isEmpty()) {
                JSONArray clients = new JSONArray();
                for (ClientAttempts.Attempt attempt : mClientAttempts) {
                    JSONObject object = new JSONObject();
                    object.put("client", attempt.client);
                    object.put("result", attempt.result);
                    putOpt(object, "status", attempt.status);
                    putOpt(object, "reason", attempt.reason);
                    putOpt(object, "error", scrub(attempt.error));
                    putOpt(object, "connectionError", attempt.connectionError);
                    clients.put(object);
                }
                event.put("clientAttempts", clients);
            }
            
            putOpt(event, "protection", mProtection);
            putOpt(event, "commands", mCommands);
            // The actions are copied into a new array at serialization time.
            event.put("actions", new JSONArray(mActions));
            event.put("repeats", 0);
            return event;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
    
    private static String formatUtc(long ts) {
        // SimpleDateFormat is not thread-safe, so each call builds its own. The literal 'Z' is
        // correct because the zone is set to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ts));
    }
    
    /**
     * Skipping nulls keeps keys out entirely; org.json's put with a null value would remove an
     * existing key instead.
     */
    private static void putOpt(JSONObject object, String key, Object value) throws JSONException {
        if (value != null) {
            object.put(key, value);
        }
    }
    
    private static String getTypeName(int type) {
        switch (type) {
            case ExoPlaybackException.TYPE_SOURCE:
                return "SOURCE";
            case ExoPlaybackException.TYPE_RENDERER:
                return "RENDERER";
            case ExoPlaybackException.TYPE_UNEXPECTED:
                return "UNEXPECTED";
            default:
                return "TYPE_" + type;
        }
    }
    
    /**
     * What we care about in a video: size, frame rate, codec and that's it.<br/>
     * Level, profile and such live to the right of the codec in its string,
     * so cutting at the first dot is correct.
     */
    static String describeVideo(FormatItem format) {
        if (format == null) {
            return null;
        }
        
        // The track's Format is preferred because it carries the codec and frame rate; the
        // FormatItem size is only a fallback.
        Format src = format.getTrack() != null ? format.getTrack().format : null;
        if (src != null) {
            return describeVideo(src);
        }
        
        // Without a track format only the size is known
        if (format.getWidth() > 0 && format.getHeight() > 0) {
            // Gives a bare size such as "1920x1080", with no codec or frame rate.
            return format.getWidth() + "x" + format.getHeight();
        }
        
        return null;
    }
    
    static String describeVideo(Format format) {
        // Null only when size, codecs and MIME type are all missing. Example: 1280 by 720, codecs
        // "avc1.64001f", frameRate 29.97 gives "1280x720 avc1 30fps".
        if (format == null
                || (format.width <= 0 && format.height <= 0
                && format.codecs == null && format.sampleMimeType == null)) {
            return null;
        }
        
        StringBuilder res = new StringBuilder();
        // The size is left out unless both dimensions are positive, but the codec is still
        // appended, possibly as "unknown".
        if (format.width > 0 && format.height > 0) {
            res.append(format.width).append('x').append(format.height).append(' ');
        }
        res.append(getCodec(format));
        if (format.frameRate > 0) {
            res.append(' ').append(Math.round(format.frameRate)).append("fps");
        }
        return res.toString();
    }
    
    static String describeAudio(FormatItem format) {
        // Audio has no size fallback, so a missing track gives null.
        if (format == null || format.getTrack() == null) {
            return null;
        }
        return describeAudio(format.getTrack().format);
    }
    
    private static String describeAudio(Format format) {
        if (format == null || (format.codecs == null && format.sampleMimeType == null)) {
            return null;
        }
        
        // Integer division truncates the bitrate: 128000 gives "mp4a 128k" for codecs "mp4a.40.2",
        // while 127999 gives 127k.
        if (format.bitrate > 0) {
            return getCodec(format) + ' ' + format.bitrate / 1000 + "k";
        }
        return getCodec(format);
    }
    
    private static String getCodec(Format format) {
        // Codecs win over the MIME type. A MIME type without a dot, such as "audio/mp4a-latm", is
        // kept whole.
        String codec = format.codecs != null ? format.codecs : format.sampleMimeType;
        if (codec == null) {
            return "unknown";
        }
        
        // The codec string starts with the codec itself, to the right there are level, profile and the like
        int cutAt = codec.indexOf('.');
        // cutAt > 0 means a string starting with a dot is returned unchanged.
        return cutAt > 0 ? codec.substring(0, cutAt) : codec;
    }
}
