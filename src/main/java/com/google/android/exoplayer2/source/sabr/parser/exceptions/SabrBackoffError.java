package com.google.android.exoplayer2.source.sabr.parser.exceptions;

/** The server sent no media and asked the client to wait before the next request. */
public final class SabrBackoffError extends Exception {

  public final int backoffTimeMs;

  public SabrBackoffError(int backoffTimeMs) {
    super("The server asked to wait " + backoffTimeMs + " ms");
    this.backoffTimeMs = backoffTimeMs;
  }
}
