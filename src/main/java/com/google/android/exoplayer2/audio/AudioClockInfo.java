/*
 * Holds a mutable snapshot of audio clock state in volatile public fields that package code writes
 * and others read. reset() clears the per-track counters and readings, while the cross-track
 * totals keep growing across calls.
 */
package com.google.android.exoplayer2.audio;

/** Exposes detailed information about the audio clock of the audio sink. */
public final class AudioClockInfo {

  public static final int TIMESTAMP_STATE_UNKNOWN = -1;

  /** Current audio timestamp state, or {@link #TIMESTAMP_STATE_UNKNOWN} if not yet polled. */
  public volatile int timestampState = TIMESTAMP_STATE_UNKNOWN;
  /** Audio timestamp playhead position in milliseconds, or -1 if not yet polled. */
  public volatile long playheadMs = -1;
  /** Audio output latency in milliseconds, or -1 if not yet polled. */
  public volatile long latencyMs = -1;
  /** Audio timestamp frame-position mismatches this track. */
  public volatile int framesMismatches;
  /** Audio timestamp clock mismatches this track. */
  public volatile int clockMismatches;
  /** Bad latency samples this track. */
  public volatile int badLatencies;
  /** Hold releases this track. */
  public volatile int holdReleases;
  /** Longest hold in milliseconds this track. */
  public volatile long longestHoldMs;

  // Process-lifetime totals; unlike the per-track counters above, these are not cleared by reset().
  /** Cross-track framesMismatches total. */
  public volatile int totalFramesMismatches;
  /** Cross-track clockMismatches total. */
  public volatile int totalClockMismatches;
  /** Cross-track holdReleases total. */
  public volatile int totalHoldReleases;

  /** Resets all position-specific fields. Process-lifetime totals are preserved (not reset). */
  /* package */ void reset() {
    // Each field is volatile on its own and nothing locks them together. A reader running during
    // reset() can therefore see some fields already cleared and others still old.
    timestampState = TIMESTAMP_STATE_UNKNOWN;
    playheadMs = -1;
    latencyMs = -1;
    framesMismatches = 0;
    clockMismatches = 0;
    badLatencies = 0;
    holdReleases = 0;
    // longestHoldMs goes back to 0, not -1 like playheadMs and latencyMs. So after a reset, a
    // value of 0 cannot be told apart from a recorded hold of zero length.
    longestHoldMs = 0;
  }
}
