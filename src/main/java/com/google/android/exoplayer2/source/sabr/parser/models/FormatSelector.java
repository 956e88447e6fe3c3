package com.google.android.exoplayer2.source.sabr.parser.models;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.sabr.protos.misc.FormatId;

/**
 * The format a SABR stream asks for and keeps: media of other formats in a response is dropped
 * (or, with discard, the selected one too). The itag is the format's id; the name
 * ("selected_audio", "selected_video", "selected_caption") only labels it.
 */
public class FormatSelector {

  private final boolean discardMedia;
  @Nullable private final FormatId selectedFormatId;

  public FormatSelector(String name, boolean discardMedia, @Nullable Format selectedFormat) {
    this.discardMedia = discardMedia;
    this.selectedFormatId = toFormatId(selectedFormat);
  }

  @Nullable
  public FormatId getSelectedFormatId() {
    return selectedFormatId;
  }

  /** Whether media of this itag is kept. */
  public boolean isSelected(int itag) {
    return !discardMedia && selectedFormatId != null && selectedFormatId.getItag() == itag;
  }

  @Nullable
  private static FormatId toFormatId(@Nullable Format format) {
    if (format == null || format.id == null) {
      return null;
    }
    try {
      return new FormatId(Integer.parseInt(format.id), 0, null);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
