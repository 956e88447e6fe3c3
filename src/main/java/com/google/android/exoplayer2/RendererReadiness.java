/*
 * Holds one process-wide listener in a volatile static field and relays readiness reports from
 * package code to it, passing each renderer's track type instead of the renderer.
 */
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

/**
 * Forwards each renderer's readiness for rendering to an optional listener, keyed by the
 * renderer's track type (e.g. {@link C#TRACK_TYPE_AUDIO}).
 *
 * <p>The listener may be called often from the playback thread, so keep its work cheap.
 */
public final class RendererReadiness {

  /** Listener notified when a renderer's readiness is reported. */
  public interface Listener {
    /**
     * @param trackType the renderer's track type (e.g. {@link C#TRACK_TYPE_AUDIO}).
     * @param isReady whether the renderer is ready to render.
     */
    void onReadiness(int trackType, boolean isReady);
  }

  @Nullable private static volatile Listener listener;

  private RendererReadiness() {}

  /**
   * Sets or clears the readiness listener. Passing {@code null} stops forwarding.
   *
   * @param newListener The listener to notify, or {@code null} to clear.
   */
  public static void setListener(@Nullable Listener newListener) {
    listener = newListener;
  }

  /** Reports a renderer's readiness. A no-op when no listener is registered. */
  static void onReadiness(Renderer renderer, boolean isReady) {
    // The volatile field is read once into a local so the null check and the call use the same
    // listener. A concurrent setListener(null) cannot then cause a NullPointerException, though
    // the old listener may still get this report.
    @Nullable Listener currentListener = listener;
    if (currentListener != null) {
      currentListener.onReadiness(renderer.getTrackType(), isReady);
    }
  }
}
