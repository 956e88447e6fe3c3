package com.google.android.exoplayer2.source.sabr.parser.adapter;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Track;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.util.List;

/** Fragmented MP4 segments of a SABR response. */
public final class SabrFragmentedMp4Adapter extends SabrExtractorAdapter {

  /** The DRM data argument is not used: the extractor reads it from the segments. */
  public SabrFragmentedMp4Adapter(
      int flags,
      @Nullable TimestampAdjuster timestampAdjuster,
      @Nullable Track sideloadedTrack,
      @Nullable DrmInitData sideloadedDrmInitData,
      List<Format> closedCaptionFormats,
      @Nullable TrackOutput additionalEmsgTrackOutput,
      @Nullable SabrStream sabrStream) {
    super(
        new FragmentedMp4Extractor(
            flags, timestampAdjuster, sideloadedTrack, closedCaptionFormats, additionalEmsgTrackOutput),
        sabrStream);
  }
}
