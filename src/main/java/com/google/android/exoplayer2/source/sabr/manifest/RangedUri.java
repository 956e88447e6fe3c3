package com.google.android.exoplayer2.source.sabr.manifest;

/**
 * The init segment of a representation. SABR sends it in reply to an init request, so it has no
 * address of its own: a representation that has one makes the chunk source send that request.
 */
public final class RangedUri {

  public static final RangedUri INIT_REQUEST = new RangedUri();

  private RangedUri() {}
}
