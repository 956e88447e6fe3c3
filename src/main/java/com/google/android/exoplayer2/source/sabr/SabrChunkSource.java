package com.google.android.exoplayer2.source.sabr;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.sabr.manifest.SabrManifest;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.List;

/**
 * A {@link ChunkSource} for SABR media. Its load errors are handled in the older form, with the
 * exclusion time the error policy gives the failing track.
 */
public interface SabrChunkSource extends ChunkSource {

  /** Factory for {@link SabrChunkSource}s. */
  interface Factory {

    SabrChunkSource createSabrChunkSource(
        LoaderErrorThrower manifestLoaderErrorThrower,
        SabrManifest manifest,
        int periodIndex,
        int[] adaptationSetIndices,
        ExoTrackSelection trackSelection,
        int trackType,
        long elapsedRealtimeOffsetMs,
        boolean enableEventMessageTrack,
        List<Format> closedCaptionFormats,
        @Nullable PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler,
        @Nullable TransferListener transferListener);
  }

  void updateManifest(SabrManifest newManifest, int periodIndex);

  void updateTrackSelection(ExoTrackSelection trackSelection);

  /**
   * @param blacklistDurationMs How long to exclude the chunk's track, or {@link C#TIME_UNSET}.
   * @return Whether the load should be canceled and the chunk discarded.
   */
  boolean onChunkLoadError(Chunk chunk, boolean cancelable, Exception e, long blacklistDurationMs);

  @Override
  default boolean onChunkLoadError(
      Chunk chunk,
      boolean cancelable,
      LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo,
      LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
    long exclusionDurationMs = C.TIME_UNSET;
    if (cancelable) {
      // Another track may take over; the chunk source refuses to exclude the last one.
      LoadErrorHandlingPolicy.FallbackSelection fallback =
          loadErrorHandlingPolicy.getFallbackSelectionFor(
              new LoadErrorHandlingPolicy.FallbackOptions(1, 0, 2, 0), loadErrorInfo);
      if (fallback != null && fallback.type == LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK) {
        exclusionDurationMs = fallback.exclusionDurationMs;
      }
    }
    return onChunkLoadError(chunk, cancelable, loadErrorInfo.exception, exclusionDurationMs);
  }

  @Override
  default boolean shouldCancelLoad(long playbackPositionUs, Chunk loadingChunk, List<? extends MediaChunk> queue) {
    return false;
  }

  @Override
  default void release() {}
}
