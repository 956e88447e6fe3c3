package com.google.android.exoplayer2.source.sabr.manifest;

import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.sabr.GoogleVideoHosts;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.google.android.exoplayer2.source.sabr.parser.misc.Utils;
import com.google.android.exoplayer2.source.sabr.parser.models.FormatSelector;
import com.google.android.exoplayer2.source.sabr.protos.misc.FormatId;
import com.google.android.exoplayer2.source.sabr.protos.videostreaming.MediaHeader;
import com.google.android.exoplayer2.source.sabr.protos.videostreaming.VideoPlaybackAbrRequest;
import com.google.android.exoplayer2.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SABR stream: one period of adaptation sets, and the session that loads them. The session is
 * the URL every request is posted to (it moves on a redirect or to another media network), the
 * request number {@code rn}, the ustreamer config, PoToken and playback cookie sent back with each
 * request, and a SabrStream per track type whose state the requests describe: the formats already
 * initialized, what is buffered and where playback goes on. A reload request swaps in a new
 * session from the {@link SessionRefresher}.
 */
public class SabrManifest {

  private static final String TAG = "SabrManifest";

  /** Reloads the player response of the video and hands the session it gives to the callback. */
  public interface SessionRefresher {
    void refresh(String playerTimeMs, SessionCallback callback);
  }

  public interface SessionCallback {
    /** @return Whether the session was taken; null when the reload failed. */
    boolean onSession(@Nullable Session session);
  }

  /** What a player response gives a SABR session. */
  public static final class Session {
    public final String url;
    @Nullable public final String ustreamerConfig;
    @Nullable public final String poToken;
    @Nullable public final String clientVersion;

    public Session(String url, @Nullable String ustreamerConfig, @Nullable String poToken,
        @Nullable String clientVersion) {
      this.url = url;
      this.ustreamerConfig = ustreamerConfig;
      this.poToken = poToken;
      this.clientVersion = clientVersion;
    }
  }

  public static final class Period {
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;

    public Period(long startMs, List<AdaptationSet> adaptationSets) {
      this.startMs = startMs;
      this.adaptationSets = adaptationSets;
    }
  }

  public final long availabilityStartTimeMs;
  public final boolean dynamic;
  public final int liveSegmentTargetDurationSec;
  @Nullable public final String visitorCookie;

  private final String videoId;
  private final long durationMs;
  private final Period period;
  /** The full format ids (with last-modified and xtags) by itag. */
  private final Map<Integer, FormatId> formatIds;
  private final Map<Integer, SabrStream> streams = new HashMap<>();
  private final Map<Integer, VideoPlaybackAbrRequest> lastRequests = new HashMap<>();

  private Session session;
  private String requestUrl;
  private int sessionId;
  private long sessionStartMs;
  private int requestNumber = -1;
  @Nullable private byte[] playbackCookie;
  private volatile boolean sessionRefreshPending;
  @Nullable private SessionRefresher sessionRefresher;

  public SabrManifest(String videoId, long durationMs, boolean dynamic, int liveSegmentTargetDurationSec,
      @Nullable String visitorCookie, List<AdaptationSet> adaptationSets, Map<Integer, FormatId> formatIds,
      Session session) {
    this.videoId = videoId;
    this.durationMs = durationMs;
    this.dynamic = dynamic;
    this.liveSegmentTargetDurationSec = liveSegmentTargetDurationSec;
    this.visitorCookie = visitorCookie;
    this.availabilityStartTimeMs = 0;
    this.period = new Period(0, adaptationSets);
    this.formatIds = formatIds;
    this.session = session;
    this.requestUrl = session.url;
    this.sessionStartMs = SystemClock.elapsedRealtime();
  }

  public String getVideoId() {
    return videoId;
  }

  public boolean isLive() {
    return dynamic;
  }

  public long getPeriodDurationUs(int index) {
    return dynamic || durationMs <= 0 ? C.TIME_UNSET : durationMs * 1000;
  }

  public Period getPeriod(int index) {
    return period;
  }

  public synchronized SabrStream getSabrStream(int trackType) {
    SabrStream stream = streams.get(trackType);
    if (stream == null) {
      stream = new SabrStream(this);
      streams.put(trackType, stream);
    }
    return stream;
  }

  public void setSessionRefresher(@Nullable SessionRefresher sessionRefresher) {
    this.sessionRefresher = sessionRefresher;
  }

  public boolean isSessionRefreshPending() {
    return sessionRefreshPending;
  }

  /**
   * Asks for a new session in place of the one with the id. True when the chunk can be loaded
   * again: that session was replaced already, its refresh runs, or a refresh starts now.
   */
  public boolean requestSessionRefresh(int sessionId, @Nullable String reloadPlaybackToken) {
    SessionRefresher refresher;
    long playerTimeMs = 0;
    synchronized (this) {
      if (sessionId != this.sessionId || sessionRefreshPending) {
        return true;
      }
      refresher = sessionRefresher;
      if (refresher == null) {
        return false;
      }
      sessionRefreshPending = true;
      for (SabrStream stream : streams.values()) {
        FormatSelector selector = stream.getFormatSelector();
        FormatId formatId = selector != null ? selector.getSelectedFormatId() : null;
        if (formatId != null) {
          playerTimeMs = Math.max(playerTimeMs, stream.getSegmentStartTimeMs(formatId.getItag()));
        }
      }
    }
    Log.w(TAG, "Renewing the SABR session of " + videoId + " (token " + reloadPlaybackToken + ")");
    refresher.refresh(String.valueOf(playerTimeMs), this::onSession);
    return true;
  }

  private synchronized boolean onSession(@Nullable Session newSession) {
    sessionRefreshPending = false;
    if (newSession == null) {
      return false;
    }
    session = newSession;
    requestUrl = newSession.url;
    sessionId++;
    sessionStartMs = SystemClock.elapsedRealtime();
    requestNumber = -1;
    playbackCookie = null;
    return true;
  }

  public synchronized int getSessionId() {
    return sessionId;
  }

  public synchronized long getSessionAgeMs() {
    return SystemClock.elapsedRealtime() - sessionStartMs;
  }

  /** Moves the requests to the next media network after the URL failed; false when none is left. */
  public synchronized boolean maybeUseNextCdn(String failedUrl) {
    if (!GoogleVideoHosts.isSameMedia(failedUrl, requestUrl)) {
      return false;
    }
    String nextUrl = GoogleVideoHosts.toFallbackUrl(requestUrl);
    if (nextUrl == null) {
      return false;
    }
    GoogleVideoHosts.markNetworkFailed(requestUrl);
    requestUrl = nextUrl;
    return true;
  }

  /** Later requests go to the URL. Returns the URL they went to. */
  public synchronized String onRedirect(String url) {
    String fromUrl = requestUrl;
    requestUrl = url;
    return fromUrl;
  }

  public synchronized void setPlaybackCookie(byte[] playbackCookie) {
    this.playbackCookie = playbackCookie;
  }

  public synchronized boolean hasPoToken() {
    return session.poToken != null && !session.poToken.isEmpty();
  }

  /** The URL of the next request, with the next request number. */
  public synchronized String getRequestUrl(int trackType) {
    requestNumber++;
    return Utils.updateQuery(requestUrl, "rn", requestNumber);
  }

  public synchronized int getSabrRequestNumber() {
    return requestNumber;
  }

  @Nullable
  public synchronized VideoPlaybackAbrRequest getLastRequest(int trackType) {
    return lastRequests.get(trackType);
  }

  public VideoPlaybackAbrRequest createVideoPlaybackAbrRequest(int trackType, boolean init) {
    return createVideoPlaybackAbrRequest(trackType, init, C.TIME_UNSET);
  }

  /**
   * An init request asks for the selected format's init segment only: the format is not listed as
   * initialized and all of it is marked buffered. A media request starts at the given time (a
   * seek), else where the received segments end.
   */
  public synchronized VideoPlaybackAbrRequest createVideoPlaybackAbrRequest(
      int trackType, boolean init, long startTimeUs) {
    SabrStream stream = getSabrStream(trackType);
    FormatId selected = getSelectedFormatId(stream);
    VideoPlaybackAbrRequest request = newRequest(trackType, stream, selected, init);
    if (selected != null && init) {
      request.bufferedRanges.add(new VideoPlaybackAbrRequest.BufferedRange(
          selected, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE));
    } else if (selected != null && startTimeUs != C.TIME_UNSET) {
      request.playerTimeMs = startTimeUs / 1000;
    } else if (selected != null) {
      SabrStream.Buffered buffered = stream.getBuffered(selected.getItag());
      if (buffered != null) {
        request.playerTimeMs = buffered.endMs;
        request.bufferedRanges.add(new VideoPlaybackAbrRequest.BufferedRange(selected,
            buffered.startMs, buffered.endMs - buffered.startMs, buffered.firstSequenceNumber,
            buffered.lastSequenceNumber));
      } else {
        request.playerTimeMs = Math.max(0, stream.getBufferedEndMs());
      }
    }
    lastRequests.put(trackType, request);
    return request;
  }

  /** The request that follows the segment of the header, as if it had just been received. */
  public synchronized VideoPlaybackAbrRequest createLiveRequestAfter(int trackType, MediaHeader lastHeader) {
    SabrStream stream = getSabrStream(trackType);
    FormatId selected = getSelectedFormatId(stream);
    VideoPlaybackAbrRequest request = newRequest(trackType, stream, selected, false);
    request.playerTimeMs = lastHeader.getStartMs() + lastHeader.getDurationMs();
    if (selected != null) {
      SabrStream.Buffered buffered = stream.getBuffered(selected.getItag());
      long startMs = buffered != null ? Math.min(buffered.startMs, lastHeader.getStartMs()) : lastHeader.getStartMs();
      int firstSequence = buffered != null ? buffered.firstSequenceNumber : lastHeader.getSequenceNumber();
      request.bufferedRanges.add(new VideoPlaybackAbrRequest.BufferedRange(selected, startMs,
          request.playerTimeMs - startMs, firstSequence, lastHeader.getSequenceNumber()));
    }
    return request;
  }

  private VideoPlaybackAbrRequest newRequest(int trackType, SabrStream stream, @Nullable FormatId selected,
      boolean init) {
    VideoPlaybackAbrRequest request = new VideoPlaybackAbrRequest();
    request.enabledTrackTypes = trackType == C.TRACK_TYPE_AUDIO
        ? VideoPlaybackAbrRequest.TRACK_TYPES_AUDIO_ONLY
        : VideoPlaybackAbrRequest.TRACK_TYPES_VIDEO_ONLY;
    for (FormatId formatId : stream.getInitializedFormatIds()) {
      if (!init || selected == null || formatId.getItag() != selected.getItag()) {
        request.selectedFormatIds.add(getFormatId(formatId.getItag()));
      }
    }
    if (selected != null) {
      (trackType == C.TRACK_TYPE_AUDIO ? request.preferredAudioFormatIds : request.preferredVideoFormatIds)
          .add(selected);
    }
    request.ustreamerConfig = decode(session.ustreamerConfig);
    request.poToken = decode(session.poToken);
    request.clientVersion = session.clientVersion;
    request.playbackCookie = playbackCookie;
    return request;
  }

  @Nullable
  private FormatId getSelectedFormatId(SabrStream stream) {
    FormatSelector selector = stream.getFormatSelector();
    FormatId formatId = selector != null ? selector.getSelectedFormatId() : null;
    return formatId != null ? getFormatId(formatId.getItag()) : null;
  }

  private FormatId getFormatId(int itag) {
    FormatId formatId = formatIds.get(itag);
    return formatId != null ? formatId : new FormatId(itag, 0, null);
  }

  /** Base64 (URL-safe or not, padded or not) as the player response gives it. */
  @Nullable
  private static byte[] decode(@Nullable String base64) {
    if (base64 == null || base64.isEmpty()) {
      return null;
    }
    try {
      return Base64.decode(base64.replace('+', '-').replace('/', '_'), Base64.URL_SAFE);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
