package com.google.android.exoplayer2.source.sabr.parser.adapter;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;

/** WebM segments of a SABR response. */
public final class SabrMatroskaAdapter extends SabrExtractorAdapter {

  public SabrMatroskaAdapter(int flags, @Nullable SabrStream sabrStream) {
    super(new MatroskaExtractor(flags), sabrStream);
  }
}
