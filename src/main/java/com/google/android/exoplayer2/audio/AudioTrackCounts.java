/*
 * Keeps process-wide atomic counters of AudioTrack creation outcomes and releases. Package-private
 * report methods increment them and public static getters read them. Creation outcomes are also
 * relayed to a volatile listener, while release edges only update counters.
 */
package com.google.android.exoplayer2.audio;

import androidx.annotation.Nullable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts AudioTrack lifecycle edges of the audio sink and forwards some of them to an optional
 * listener.
 */
public final class AudioTrackCounts {

  /** Listener notified as audio sink AudioTrack lifecycle edges occur. */
  public interface Listener {
    void onBuilt();
    void onRefused();
    void onFailed();
  }

  private static final AtomicInteger built = new AtomicInteger();
  private static final AtomicInteger refused = new AtomicInteger();
  private static final AtomicInteger failed = new AtomicInteger();
  private static final AtomicInteger releasing = new AtomicInteger();
  private static final AtomicInteger released = new AtomicInteger();
  @Nullable private static volatile Listener listener;

  private AudioTrackCounts() {}

  /** Sets or clears the instrumentation listener. Passing {@code null} disables forwarding. */
  public static void setListener(@Nullable Listener newListener) {
    listener = newListener;
  }

  /** Reports a successful AudioTrack creation edge. */
  /* package */ static void onBuilt() {
    built.incrementAndGet();
    // The counter is incremented before the listener is called, so the listener already sees the
    // updated count. Reading the volatile field once keeps the check and the call on the same
    // listener if setListener runs concurrently.
    @Nullable Listener currentListener = listener;
    if (currentListener != null) {
      currentListener.onBuilt();
    }
  }

  /** Reports a refused AudioTrack creation. */
  /* package */ static void onRefused() {
    refused.incrementAndGet();
    @Nullable Listener currentListener = listener;
    if (currentListener != null) {
      currentListener.onRefused();
    }
  }

  /** Reports a failed AudioTrack creation. */
  /* package */ static void onFailed() {
    failed.incrementAndGet();
    @Nullable Listener currentListener = listener;
    if (currentListener != null) {
      currentListener.onFailed();
    }
  }

  /** Reports that an AudioTrack release started. */
  /* package */ static void onReleaseStarted() {
    releasing.incrementAndGet();
  }

  /** Reports that an AudioTrack release finished. */
  /* package */ static void onReleased() {
    // The decrement and increment are separate atomic steps. A reader between them can see the
    // release as neither in progress nor finished.
    releasing.decrementAndGet();
    released.incrementAndGet();
  }

  public static int getBuilt() {
    return built.get();
  }

  public static int getRefused() {
    return refused.get();
  }

  public static int getFailed() {
    return failed.get();
  }

  public static int getOpen() {
    // Open tracks are derived rather than stored, as all builds minus all finished releases. For
    // example, 5 built and 3 released gives 2. Refused and failed creations never enter this
    // count, and releases still in progress count as open.
    return built.get() - released.get();
  }

  /** Number of AudioTrack releases currently in progress. */
  public static int getReleasing() {
    return releasing.get();
  }
}
