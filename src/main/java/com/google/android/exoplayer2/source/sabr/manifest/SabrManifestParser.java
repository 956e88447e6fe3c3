package com.google.android.exoplayer2.source.sabr.manifest;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.youtubeapi.videoinfo.SabrLiveHead;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.sabr.parser.misc.Utils;
import com.google.android.exoplayer2.source.sabr.protos.misc.FormatId;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@link SabrManifest} from a video's format info: its SABR URL and session, the adaptive
 * formats grouped by track type, container and language (the format id is the itag), and each
 * caption track as a side-loaded WebVTT file. A live stream's period starts at its head segment.
 */
public final class SabrManifestParser {

  private SabrManifestParser() {}

  public static SabrManifest parse(MediaItemFormatInfo info) {
    SabrManifest.Session session = parseSession(info);
    int segmentDurationUs = info.getSegmentDurationUs();
    long presentationTimeOffsetUs =
        info.isLive() && segmentDurationUs > 0 ? info.getStartSegmentNum() * segmentDurationUs : 0;
    Map<String, List<Representation>> groups = new LinkedHashMap<>();
    Map<String, Integer> groupTypes = new HashMap<>();
    Map<Integer, FormatId> formatIds = new HashMap<>();
    for (MediaFormat mediaFormat : info.getAdaptiveFormats()) {
      String containerMimeType = mediaFormat.getMimeType();
      int type = MimeTypes.getTrackType(containerMimeType);
      if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO) {
        continue;
      }
      int itag = Integer.parseInt(mediaFormat.getITag());
      String codecs = mediaFormat.getCodecs();
      Format.Builder format = new Format.Builder()
          .setId(String.valueOf(itag))
          .setContainerMimeType(containerMimeType)
          .setSampleMimeType(codecs != null ? MimeTypes.getMediaMimeType(codecs) : null)
          .setCodecs(codecs)
          .setAverageBitrate(mediaFormat.getBitrate())
          .setPeakBitrate(mediaFormat.getBitrate())
          .setLanguage(mediaFormat.getLanguage());
      if (type == C.TRACK_TYPE_VIDEO) {
        format.setWidth(mediaFormat.getWidth()).setHeight(mediaFormat.getHeight())
            .setFrameRate(mediaFormat.getFps() > 0 ? mediaFormat.getFps() : Format.NO_VALUE);
      }
      String key = type + "|" + containerMimeType + "|" + mediaFormat.getLanguage();
      if (!groups.containsKey(key)) {
        groups.put(key, new ArrayList<>());
        groupTypes.put(key, type);
      }
      groups.get(key).add(new Representation(info.getVideoId(), format.build(), session.url,
          presentationTimeOffsetUs, RangedUri.INIT_REQUEST));
      formatIds.put(itag, new FormatId(itag, SabrLiveHead.Format.lastModifiedOf(mediaFormat.getUrl()), null));
    }
    List<AdaptationSet> adaptationSets = new ArrayList<>();
    for (Map.Entry<String, List<Representation>> group : groups.entrySet()) {
      adaptationSets.add(new AdaptationSet(groupTypes.get(group.getKey()), group.getValue()));
    }
    if (info.getSubtitles() != null) {
      for (MediaSubtitle subtitle : info.getSubtitles()) {
        Format format = new Format.Builder()
            .setId("caption:" + subtitle.getLanguageCode() + (subtitle.getType() != null ? ":" + subtitle.getType() : ""))
            .setContainerMimeType(MimeTypes.TEXT_VTT)
            .setSampleMimeType(MimeTypes.TEXT_VTT)
            .setLanguage(subtitle.getLanguageCode())
            .setLabel(subtitle.getName())
            .build();
        List<Representation> representations = new ArrayList<>();
        representations.add(new Representation(info.getVideoId(), format,
            Utils.updateQuery(subtitle.getBaseUrl(), "fmt", "vtt"), 0, null));
        adaptationSets.add(new AdaptationSet(C.TRACK_TYPE_TEXT, representations));
      }
    }
    return new SabrManifest(info.getVideoId(), info.getMediaDurationMs(), info.isLive(),
        segmentDurationUs / 1_000_000, null, adaptationSets, formatIds, session);
  }

  public static SabrManifest.Session parseSession(MediaItemFormatInfo info) {
    MediaItemFormatInfo.ClientInfo client = info.getClientInfo();
    return new SabrManifest.Session(info.getServerAbrStreamingUrl(), info.getVideoPlaybackUstreamerConfig(),
        info.getPoToken(), client != null ? client.getVersion() : null);
  }
}
