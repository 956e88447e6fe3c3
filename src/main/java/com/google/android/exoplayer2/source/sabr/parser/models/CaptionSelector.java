package com.google.android.exoplayer2.source.sabr.parser.models;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

/** A {@link FormatSelector} for the caption track. */
public final class CaptionSelector extends FormatSelector {

  public CaptionSelector(String name, boolean discardMedia, @Nullable Format selectedFormat) {
    super(name, discardMedia, selectedFormat);
  }
}
