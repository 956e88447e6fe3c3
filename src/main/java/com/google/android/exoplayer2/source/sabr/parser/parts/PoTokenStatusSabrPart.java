package com.google.android.exoplayer2.source.sabr.parser.parts;

/**
 * A STREAM_PROTECTION_STATUS part (1 status: 1 ok, 2 attestation pending, 3 attestation required),
 * read with whether the request carried a PoToken.
 */
public final class PoTokenStatusSabrPart {

  public enum PoTokenStatus {
    OK,
    MISSING,
    INVALID,
    PENDING,
    NOT_REQUIRED,
    PENDING_MISSING
  }

  public final PoTokenStatus status;

  public PoTokenStatusSabrPart(int status, boolean hasPoToken) {
    this.status = toStatus(status, hasPoToken);
  }

  private static PoTokenStatus toStatus(int status, boolean hasPoToken) {
    switch (status) {
      case 1:
        return hasPoToken ? PoTokenStatus.OK : PoTokenStatus.NOT_REQUIRED;
      case 2:
        return hasPoToken ? PoTokenStatus.PENDING : PoTokenStatus.PENDING_MISSING;
      default:
        return hasPoToken ? PoTokenStatus.INVALID : PoTokenStatus.MISSING;
    }
  }
}
