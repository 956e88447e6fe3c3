package com.google.android.exoplayer2.source.sabr.manifest;

import java.util.Collections;
import java.util.List;

/** Formats of one track type that a player can switch between (one language, one container). */
public final class AdaptationSet {

  public final int type;
  public final List<Representation> representations;

  public AdaptationSet(int type, List<Representation> representations) {
    this.type = type;
    this.representations = Collections.unmodifiableList(representations);
  }
}
