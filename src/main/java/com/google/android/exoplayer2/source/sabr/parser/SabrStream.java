package com.google.android.exoplayer2.source.sabr.parser;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.sabr.manifest.SabrManifest;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.BrokenResponseError;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.PoTokenError;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.SabrBackoffError;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.SabrProtocolError;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.SabrReloadPlayerError;
import com.google.android.exoplayer2.source.sabr.parser.models.FormatSelector;
import com.google.android.exoplayer2.source.sabr.parser.parts.PoTokenStatusSabrPart;
import com.google.android.exoplayer2.source.sabr.parser.parts.PoTokenStatusSabrPart.PoTokenStatus;
import com.google.android.exoplayer2.source.sabr.parser.ump.UmpReader;
import com.google.android.exoplayer2.source.sabr.protos.ProtoReader;
import com.google.android.exoplayer2.source.sabr.protos.misc.FormatId;
import com.google.android.exoplayer2.source.sabr.protos.videostreaming.MediaHeader;
import com.google.android.exoplayer2.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SABR state of one track type of a manifest, fed with the UMP parts of each response by the
 * extractor adapters. It keeps the bytes of the selected format's segments (init segments for an
 * init request, media segments otherwise) and hands each one on whole at its MEDIA_END, records
 * per itag what was received (the next segment's start, the last header, the initialized
 * formats), and takes the server's instructions: next-request policy, live head, redirect, error,
 * reload and protection status. The server's refusals reach the loader as the cause of an
 * IOException.
 */
public final class SabrStream {

  private static final String TAG = "SabrStream";

  public interface RedirectListener {
    void onRedirect(String fromUrl, String toUrl);
  }

  public interface BackoffListener {
    void onBackoff(int backoffTimeMs);
  }

  public interface ProtectionStatusListener {
    void onStatus(String videoId, PoTokenStatus status);
  }

  /** What of one itag was received since its last reset. */
  public static final class Buffered {
    public final long startMs;
    public final long endMs;
    public final long durationMs;
    public final int firstSequenceNumber;
    public final int lastSequenceNumber;

    Buffered(long startMs, long endMs, long durationMs, int firstSequenceNumber, int lastSequenceNumber) {
      this.startMs = startMs;
      this.endMs = endMs;
      this.durationMs = durationMs;
      this.firstSequenceNumber = firstSequenceNumber;
      this.lastSequenceNumber = lastSequenceNumber;
    }
  }

  @Nullable private static volatile RedirectListener redirectListener;
  @Nullable private static volatile BackoffListener backoffListener;
  @Nullable private static volatile ProtectionStatusListener protectionStatusListener;

  private final SabrManifest manifest;
  @Nullable private FormatSelector formatSelector;
  private boolean initRequest;
  private boolean mediaReceived;
  private int nextRequestPolicyCount;
  private int requestPolicyCount;
  private int backoffTimeMs;
  private long liveHeadSequenceNumber = -1;
  @Nullable private IOException responseError;
  /** Headers of segments not ended yet, by header id; bytes only for the routed ones. */
  private final Map<Integer, MediaHeader> openHeaders = new HashMap<>();
  private final Map<Integer, ByteArrayOutputStream> openSegments = new HashMap<>();
  /** By itag. */
  private final Map<Integer, MediaHeader> lastHeaders = new HashMap<>();
  private final Map<Integer, Buffered> buffered = new HashMap<>();
  private final Map<Integer, FormatId> initializedFormats = new LinkedHashMap<>();

  public SabrStream(SabrManifest manifest) {
    this.manifest = manifest;
  }

  public static void setRedirectListener(@Nullable RedirectListener listener) {
    redirectListener = listener;
  }

  public static void setBackoffListener(@Nullable BackoffListener listener) {
    backoffListener = listener;
  }

  public static void setProtectionStatusListener(@Nullable ProtectionStatusListener listener) {
    protectionStatusListener = listener;
  }

  public synchronized void setFormatSelector(FormatSelector formatSelector) {
    this.formatSelector = formatSelector;
  }

  @Nullable
  public synchronized FormatSelector getFormatSelector() {
    return formatSelector;
  }

  /** Called before each request: whether it asks for init segments; starts a new response. */
  public synchronized void setInitRequest(boolean initRequest) {
    this.initRequest = initRequest;
    mediaReceived = false;
    requestPolicyCount = nextRequestPolicyCount;
    openHeaders.clear();
    openSegments.clear();
  }

  public synchronized int getNextRequestPolicyCount() {
    return nextRequestPolicyCount;
  }

  public synchronized int getBackoffTimeMs() {
    return backoffTimeMs;
  }

  public synchronized long getLiveHeadSequenceNumber() {
    return liveHeadSequenceNumber;
  }

  /** Forgets what was received of the itag, as after a seek. */
  public synchronized void reset(int itag) {
    buffered.remove(itag);
    lastHeaders.remove(itag);
  }

  public synchronized boolean hasSegmentStartTime(int itag) {
    return buffered.containsKey(itag);
  }

  /** The start of the segment that follows the last one received, or -1 when unknown. */
  public synchronized long getSegmentStartTimeMs(int itag) {
    Buffered range = buffered.get(itag);
    return range != null ? range.endMs : -1;
  }

  public synchronized long getSegmentDurationMs(int itag) {
    Buffered range = buffered.get(itag);
    return range != null ? range.durationMs : -1;
  }

  @Nullable
  public synchronized Buffered getBuffered(int itag) {
    return buffered.get(itag);
  }

  /** Where the segments received of any itag end, or -1: a newly selected itag goes on there. */
  public synchronized long getBufferedEndMs() {
    long endMs = -1;
    for (Buffered range : buffered.values()) {
      endMs = Math.max(endMs, range.endMs);
    }
    return endMs;
  }

  /** The last header received for the itag: its latest media segment, else its init segment. */
  @Nullable
  public synchronized MediaHeader getInitializedFormat(int itag) {
    return lastHeaders.get(itag);
  }

  public synchronized List<FormatId> getInitializedFormatIds() {
    return new ArrayList<>(initializedFormats.values());
  }

  /** Keeps a connection failure that cut a response short, for the chunk source to act on. */
  public synchronized void setResponseError(IOException error) {
    responseError = error;
  }

  @Nullable
  public synchronized IOException pollResponseError() {
    IOException error = responseError;
    responseError = null;
    return error;
  }

  /**
   * Takes one part of a response. Returns the bytes of a routed segment once it ends, else null.
   */
  @Nullable
  public synchronized byte[] process(UmpReader.Part part) throws IOException {
    switch (part.type) {
      case UmpReader.MEDIA_HEADER:
        onMediaHeader(MediaHeader.parseFrom(part.data));
        return null;
      case UmpReader.MEDIA:
        long[] headerId = UmpReader.readVarInt(part.data);
        ByteArrayOutputStream segment = openSegments.get((int) headerId[0]);
        if (segment != null) {
          segment.write(part.data, (int) headerId[1], part.data.length - (int) headerId[1]);
        }
        return null;
      case UmpReader.MEDIA_END:
        return onMediaEnd((int) UmpReader.readVarInt(part.data)[0]);
      case UmpReader.NEXT_REQUEST_POLICY:
        onNextRequestPolicy(part.data);
        return null;
      case UmpReader.LIVE_METADATA:
        ProtoReader live = new ProtoReader(part.data);
        while (live.next()) {
          if (live.field() == 3) {
            liveHeadSequenceNumber = Math.max(liveHeadSequenceNumber, live.varint());
          } else {
            live.skip();
          }
        }
        return null;
      case UmpReader.SABR_REDIRECT:
        String url = readString(part.data, 1);
        if (url != null) {
          String fromUrl = manifest.onRedirect(url);
          Log.w(TAG, "Redirected to " + url);
          RedirectListener listener = redirectListener;
          if (listener != null) {
            listener.onRedirect(fromUrl, url);
          }
        }
        return null;
      case UmpReader.SABR_ERROR:
        ProtoReader error = new ProtoReader(part.data);
        String type = null;
        int code = 0;
        while (error.next()) {
          if (error.field() == 1) {
            type = error.string();
          } else if (error.field() == 2) {
            code = (int) error.varint();
          } else {
            error.skip();
          }
        }
        throw new IOException(new SabrProtocolError(type, code));
      case UmpReader.RELOAD_PLAYER_RESPONSE:
        // 1 reload_playback_params {1 token}
        ProtoReader reload = new ProtoReader(part.data);
        String token = null;
        while (reload.next()) {
          if (reload.field() == 1) {
            token = readString(reload.bytes(), 1);
          } else {
            reload.skip();
          }
        }
        throw new IOException(new SabrReloadPlayerError(token));
      case UmpReader.STREAM_PROTECTION_STATUS:
        onProtectionStatus(part.data);
        return null;
      default:
        // Parts that don't change what this stream loads.
        return null;
    }
  }

  /** At the end of a response: a media request answered with a back-off alone fails with it. */
  public synchronized void onResponseEnd() throws IOException {
    openHeaders.clear();
    openSegments.clear();
    if (!initRequest && !manifest.isLive() && !mediaReceived
        && nextRequestPolicyCount != requestPolicyCount && backoffTimeMs > 0) {
      throw new IOException(new SabrBackoffError(backoffTimeMs));
    }
  }

  private void onMediaHeader(MediaHeader header) {
    int itag = header.getItag();
    openHeaders.put(header.getHeaderId(), header);
    if (header.getIsInitSeg()) {
      initializedFormats.put(itag, new FormatId(itag, header.getLmt(), null));
    }
    // An init request keeps init segments, a media request media segments.
    if (formatSelector != null && formatSelector.isSelected(itag) && header.getIsInitSeg() == initRequest) {
      openSegments.put(header.getHeaderId(), new ByteArrayOutputStream());
    }
  }

  @Nullable
  private byte[] onMediaEnd(int headerId) throws IOException {
    MediaHeader header = openHeaders.remove(headerId);
    ByteArrayOutputStream segment = openSegments.remove(headerId);
    if (header == null || segment == null) {
      return null;
    }
    byte[] data = segment.toByteArray();
    if (header.getContentLength() > 0 && data.length != header.getContentLength()) {
      throw new IOException(new BrokenResponseError("Segment of itag " + header.getItag() + " has "
          + data.length + " bytes, its header says " + header.getContentLength()));
    }
    int itag = header.getItag();
    if (header.getIsInitSeg()) {
      if (!lastHeaders.containsKey(itag)) {
        lastHeaders.put(itag, header);
      }
      return data;
    }
    int sequenceNumber = header.hasSequenceNumber() ? header.getSequenceNumber() : -1;
    Buffered range = buffered.get(itag);
    buffered.put(itag, new Buffered(
        range != null ? range.startMs : header.getStartMs(),
        header.getStartMs() + header.getDurationMs(),
        header.getDurationMs(),
        range != null ? range.firstSequenceNumber : sequenceNumber,
        sequenceNumber));
    lastHeaders.put(itag, header);
    mediaReceived = true;
    return data;
  }

  private void onNextRequestPolicy(byte[] data) throws IOException {
    // 4 backoff_time_ms, 7 playback_cookie
    int backoff = 0;
    ProtoReader policy = new ProtoReader(data);
    while (policy.next()) {
      if (policy.field() == 4) {
        backoff = (int) policy.varint();
      } else if (policy.field() == 7) {
        manifest.setPlaybackCookie(policy.bytes());
      } else {
        policy.skip();
      }
    }
    backoffTimeMs = backoff;
    nextRequestPolicyCount++;
    BackoffListener listener = backoffListener;
    if (backoff > 0 && listener != null) {
      listener.onBackoff(backoff);
    }
  }

  private void onProtectionStatus(byte[] data) throws IOException {
    int status = 0;
    ProtoReader reader = new ProtoReader(data);
    while (reader.next()) {
      if (reader.field() == 1) {
        status = (int) reader.varint();
      } else {
        reader.skip();
      }
    }
    PoTokenStatus tokenStatus = new PoTokenStatusSabrPart(status, manifest.hasPoToken()).status;
    ProtectionStatusListener listener = protectionStatusListener;
    if (listener != null) {
      listener.onStatus(manifest.getVideoId(), tokenStatus);
    }
    // 3: attestation required, the server sends nothing more without it.
    if (status == 3) {
      throw new IOException(new PoTokenError("Stream protection: " + tokenStatus));
    }
  }

  @Nullable
  private static String readString(byte[] data, int field) throws IOException {
    ProtoReader reader = new ProtoReader(data);
    while (reader.next()) {
      if (reader.field() == field) {
        return reader.string();
      }
      reader.skip();
    }
    return null;
  }
}
