package com.google.android.exoplayer2.source.sabr.manifest;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

/**
 * One format of a SABR period. A media format is loaded through the SABR URL and has an init
 * segment; a side-loaded caption is one file at its base URL.
 */
public final class Representation {

  public final Format format;
  public final String baseUrl;
  /** Media time at the start of the period: for a live stream, the time of its first segment. */
  public final long presentationTimeOffsetUs;
  private final String contentId;
  @Nullable private final RangedUri initializationUri;

  public Representation(String contentId, Format format, String baseUrl, long presentationTimeOffsetUs,
      @Nullable RangedUri initializationUri) {
    this.contentId = contentId;
    this.format = format;
    this.baseUrl = baseUrl;
    this.presentationTimeOffsetUs = presentationTimeOffsetUs;
    this.initializationUri = initializationUri;
  }

  @Nullable
  public RangedUri getInitializationUri() {
    return initializationUri;
  }

  public String getCacheKey() {
    return contentId + "." + format.id;
  }
}
