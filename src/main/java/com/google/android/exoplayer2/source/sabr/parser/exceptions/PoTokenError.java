package com.google.android.exoplayer2.source.sabr.parser.exceptions;

/** The server wants an attestation (PoToken) the request did not carry, or refused the one it did. */
public final class PoTokenError extends Exception {

  public PoTokenError(String message) {
    super(message);
  }
}
