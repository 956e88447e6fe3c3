package com.google.android.exoplayer2.source.sabr.protos.videostreaming;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.sabr.protos.ProtoWriter;
import com.google.android.exoplayer2.source.sabr.protos.misc.FormatId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The body of a SABR request: 1 client_abr_state {28 player_time_ms, 40 enabled track types}, 2
 * the formats already initialized, 3 the buffered ranges, 4 player_time_ms, 5 the ustreamer
 * config, 16/17 the preferred audio/video formats, 19 streamer_context {1 client_info {17
 * client_version}, 2 po_token, 3 playback_cookie}.
 */
public final class VideoPlaybackAbrRequest {

  /** Track types the server should send: audio and video. */
  public static final int TRACK_TYPES_ALL = 0;
  public static final int TRACK_TYPES_AUDIO_ONLY = 1;
  public static final int TRACK_TYPES_VIDEO_ONLY = 2;

  public long playerTimeMs;
  public int enabledTrackTypes;
  public final List<FormatId> selectedFormatIds = new ArrayList<>();
  public final List<BufferedRange> bufferedRanges = new ArrayList<>();
  public final List<FormatId> preferredAudioFormatIds = new ArrayList<>();
  public final List<FormatId> preferredVideoFormatIds = new ArrayList<>();
  @Nullable public byte[] ustreamerConfig;
  @Nullable public String clientVersion;
  @Nullable public byte[] poToken;
  @Nullable public byte[] playbackCookie;

  /** What of a format the client holds already, so the server does not send it again. */
  public static final class BufferedRange {

    public final FormatId formatId;
    public final long startTimeMs;
    public final long durationMs;
    public final int startSegmentIndex;
    public final int endSegmentIndex;

    public BufferedRange(
        FormatId formatId, long startTimeMs, long durationMs, int startSegmentIndex, int endSegmentIndex) {
      this.formatId = formatId;
      this.startTimeMs = startTimeMs;
      this.durationMs = durationMs;
      this.startSegmentIndex = startSegmentIndex;
      this.endSegmentIndex = endSegmentIndex;
    }
  }

  public byte[] toByteArray() {
    ProtoWriter request = new ProtoWriter()
        .message(1, new ProtoWriter().varint(28, playerTimeMs).varint(40, enabledTrackTypes));
    for (FormatId formatId : selectedFormatIds) {
      request.message(2, formatId.toProto());
    }
    for (BufferedRange range : bufferedRanges) {
      request.message(3, new ProtoWriter()
          .message(1, range.formatId.toProto())
          .varint(2, range.startTimeMs)
          .varint(3, range.durationMs)
          .varint(4, range.startSegmentIndex)
          .varint(5, range.endSegmentIndex));
    }
    request.varint(4, playerTimeMs).bytes(5, ustreamerConfig);
    for (FormatId formatId : preferredAudioFormatIds) {
      request.message(16, formatId.toProto());
    }
    for (FormatId formatId : preferredVideoFormatIds) {
      request.message(17, formatId.toProto());
    }
    return request
        .message(19, new ProtoWriter()
            .message(1, new ProtoWriter().string(17, clientVersion))
            .bytes(2, poToken)
            .bytes(3, playbackCookie))
        .toByteArray();
  }

  @Override
  public String toString() {
    StringBuilder ranges = new StringBuilder();
    for (BufferedRange range : bufferedRanges) {
      ranges.append(String.format(Locale.US, " %d:%d+%d", range.formatId.getItag(), range.startTimeMs, range.durationMs));
    }
    return String.format(Locale.US, "playerTimeMs=%d, trackTypes=%d, initialized=%d, buffered=[%s ], poToken=%s, cookie=%s",
        playerTimeMs, enabledTrackTypes, selectedFormatIds.size(), ranges, poToken != null, playbackCookie != null);
  }
}
