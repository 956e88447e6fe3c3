package com.google.android.exoplayer2.source.sabr;

import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.chunk.Chunk;

/**
 * Event messages (emsg) of a SABR period that can ask for a manifest refresh. SABR streams carry
 * none that do, so the media period hands its chunk sources no handler.
 */
public final class PlayerEmsgHandler {

  private PlayerEmsgHandler() {}

  /** Receives the emsg samples of one track and tells the chunk source when to refresh. */
  public interface PlayerTrackEmsgHandler extends TrackOutput {

    boolean maybeRefreshManifestBeforeLoadingNextChunk(long presentationPositionUs);

    void onChunkLoadCompleted(Chunk chunk);

    boolean maybeRefreshManifestOnLoadingError(Chunk chunk);
  }
}
