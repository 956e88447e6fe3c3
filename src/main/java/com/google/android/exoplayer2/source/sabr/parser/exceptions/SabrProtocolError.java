package com.google.android.exoplayer2.source.sabr.parser.exceptions;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.sabr.protos.videostreaming.VideoPlaybackAbrRequest;

/** A SABR_ERROR part: the server refused the request. The chunk source adds the request it was. */
public final class SabrProtocolError extends Exception {

  @Nullable private VideoPlaybackAbrRequest request;
  private long sessionAgeMs;

  public SabrProtocolError(String type, int code) {
    super("SABR error " + type + " (" + code + ")");
  }

  public void setRequest(@Nullable VideoPlaybackAbrRequest request, long sessionAgeMs) {
    this.request = request;
    this.sessionAgeMs = sessionAgeMs;
  }

  @Override
  public String getMessage() {
    return request == null
        ? super.getMessage()
        : super.getMessage() + " after " + request + ", session age " + sessionAgeMs + " ms";
  }
}
