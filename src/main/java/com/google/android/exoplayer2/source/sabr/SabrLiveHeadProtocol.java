package com.google.android.exoplayer2.source.sabr;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.youtubeapi.videoinfo.SabrLiveHead;
import com.google.android.exoplayer2.source.sabr.parser.ump.UmpReader;
import com.google.android.exoplayer2.source.sabr.protos.ProtoReader;
import com.google.android.exoplayer2.source.sabr.protos.misc.FormatId;
import com.google.android.exoplayer2.source.sabr.protos.videostreaming.VideoPlaybackAbrRequest;

import java.io.IOException;
import java.io.InputStream;

/**
 * The request that asks a live SABR stream for its head (the two formats, the client and the
 * PoToken), and the reading of its UMP reply: LIVE_METADATA gives the head, SABR_REDIRECT the URL
 * to ask instead.
 */
public final class SabrLiveHeadProtocol {

  public static final class Result {
    @Nullable public SabrLiveHead head;
    @Nullable public String redirectUrl;
  }

  private SabrLiveHeadProtocol() {}

  public static byte[] createRequestBody(String videoId, @Nullable String poToken,
      @Nullable MediaItemFormatInfo.ClientInfo client, @Nullable SabrLiveHead.Format audio,
      @Nullable SabrLiveHead.Format video) {
    VideoPlaybackAbrRequest request = new VideoPlaybackAbrRequest();
    request.enabledTrackTypes = VideoPlaybackAbrRequest.TRACK_TYPES_ALL;
    if (audio != null) {
      request.preferredAudioFormatIds.add(new FormatId(audio.itag, audio.lastModified, audio.xtags));
    }
    if (video != null) {
      request.preferredVideoFormatIds.add(new FormatId(video.itag, video.lastModified, video.xtags));
    }
    request.clientVersion = client != null ? client.getVersion() : null;
    request.poToken = poToken != null && !poToken.isEmpty()
        ? Base64.decode(poToken.replace('+', '-').replace('/', '_'), Base64.URL_SAFE) : null;
    return request.toByteArray();
  }

  public static Result readResponse(InputStream in) throws IOException {
    Result result = new Result();
    UmpReader reader = new UmpReader(in::read);
    UmpReader.Part part;
    while ((part = reader.read()) != null) {
      if (part.type != UmpReader.LIVE_METADATA && part.type != UmpReader.SABR_REDIRECT) {
        continue;
      }
      long headSequence = -1;
      long headTimeMs = 0;
      long wallTimeMs = 0;
      ProtoReader fields = new ProtoReader(part.data);
      while (fields.next()) {
        if (part.type == UmpReader.SABR_REDIRECT && fields.field() == 1) {
          result.redirectUrl = fields.string();
        } else if (part.type == UmpReader.LIVE_METADATA && fields.field() == 3) {
          headSequence = fields.varint();
        } else if (part.type == UmpReader.LIVE_METADATA && fields.field() == 4) {
          headTimeMs = fields.varint();
        } else if (part.type == UmpReader.LIVE_METADATA && fields.field() == 5) {
          wallTimeMs = fields.varint();
        } else {
          fields.skip();
        }
      }
      if (headSequence >= 0) {
        result.head = new SabrLiveHead(headSequence, headTimeMs, wallTimeMs);
      }
    }
    return result;
  }
}
