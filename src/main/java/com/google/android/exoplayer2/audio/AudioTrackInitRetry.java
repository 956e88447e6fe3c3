/*
 * Bounds AudioTrack init retries: the first failure opens a window, later failures schedule the
 * next attempt one interval ahead, and a failure after the window has elapsed rethrows.
 */
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;

/** Bounds retries of a failed AudioTrack initialization to one retry window. */
/* package */ final class AudioTrackInitRetry {

  private final long retryDurationMs;
  private final long retryIntervalMs;

  private long firstFailureMs;
  private long nextAttemptMs;

  public AudioTrackInitRetry(long retryDurationMs, long retryIntervalMs) {
    this.retryDurationMs = retryDurationMs;
    this.retryIntervalMs = retryIntervalMs;
    firstFailureMs = C.TIME_UNSET;
  }

  public boolean isAttemptDue(long nowMs) {
    return firstFailureMs == C.TIME_UNSET || nowMs >= nextAttemptMs;
  }

  public void onFailure(AudioSink.InitializationException e, long nowMs)
      throws AudioSink.InitializationException {
    if (firstFailureMs == C.TIME_UNSET) {
      firstFailureMs = nowMs;
    }
    // With duration 2000 and interval 500, a first failure at 1000 schedules the next attempt for
    // 1500, and a failure at 3000 rethrows. reset() runs first, so the next attempt opens a fresh
    // window.
    if (nowMs - firstFailureMs >= retryDurationMs) {
      reset();
      throw e;
    }
    nextAttemptMs = nowMs + retryIntervalMs;
  }

  public void reset() {
    firstFailureMs = C.TIME_UNSET;
  }
}
