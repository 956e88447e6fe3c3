package com.google.android.exoplayer2.source.sabr.parser.exceptions;

import androidx.annotation.Nullable;

/**
 * A SABR response that is not a whole UMP stream: cut inside a part, or a segment whose bytes
 * don't add up to its header's length. The chunk source adds what the response said of itself.
 */
public final class BrokenResponseError extends Exception {

  @Nullable private String contentType;
  @Nullable private String contentEncoding;
  private long contentLength;
  private long bytesLoaded;

  public BrokenResponseError(String message) {
    super(message);
  }

  public void setResponse(
      @Nullable String contentType, @Nullable String contentEncoding, long contentLength, long bytesLoaded) {
    this.contentType = contentType;
    this.contentEncoding = contentEncoding;
    this.contentLength = contentLength;
    this.bytesLoaded = bytesLoaded;
  }

  @Override
  public String getMessage() {
    return contentType == null && bytesLoaded == 0
        ? super.getMessage()
        : super.getMessage() + " (type " + contentType + ", encoding " + contentEncoding
            + ", length " + contentLength + ", loaded " + bytesLoaded + ")";
  }
}
