package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ChunkIndex;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

/**
 * The chunk extractor in the form the SABR chunk source names it: an {@link Extractor} for one
 * primary track, run by a {@link BundledChunkExtractor}. Its {@code TrackOutputProvider} is
 * {@link ChunkExtractor.TrackOutputProvider}.
 */
public final class ChunkExtractorWrapper implements ChunkExtractor {

  private final BundledChunkExtractor extractor;

  public ChunkExtractorWrapper(Extractor extractor, int primaryTrackType, Format primaryTrackManifestFormat) {
    this.extractor = new BundledChunkExtractor(extractor, primaryTrackType, primaryTrackManifestFormat);
  }

  @Nullable
  @Override
  public ChunkIndex getChunkIndex() {
    return extractor.getChunkIndex();
  }

  @Nullable
  @Override
  public Format[] getSampleFormats() {
    return extractor.getSampleFormats();
  }

  @Override
  public void init(@Nullable TrackOutputProvider trackOutputProvider, long startTimeUs, long endTimeUs) {
    extractor.init(trackOutputProvider, startTimeUs, endTimeUs);
  }

  @Override
  public void release() {
    extractor.release();
  }

  @Override
  public boolean read(ExtractorInput input) throws IOException {
    return extractor.read(input);
  }
}
