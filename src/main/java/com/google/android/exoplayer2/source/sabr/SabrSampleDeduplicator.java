package com.google.android.exoplayer2.source.sabr;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.BaseMediaChunk;
import com.google.android.exoplayer2.source.chunk.BaseMediaChunkOutput;
import com.google.android.exoplayer2.source.chunk.ChunkExtractor;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Drops the samples a SABR response repeats. After a retry, a redirect or a reload the server can
 * send segments again whose samples were already queued: a chunk's sample is dropped, data and
 * metadata together, when its time is not after the last sample that earlier chunks delivered on
 * its track. Within one chunk every sample passes, so reordered frames are kept. Sample data
 * comes before its metadata, so it is held until the metadata tells its time.
 */
public final class SabrSampleDeduplicator {

  /** The latest sample time delivered by the chunks so far, by track type. */
  private final Map<Integer, Long> deliveredUntilUs = new HashMap<>();

  /** @param sabrStream The stream whose responses the chunks read. */
  public SabrSampleDeduplicator(SabrStream sabrStream) {}

  /** Forgets the delivered samples, before chunks are loaded again. */
  public synchronized void reset() {
    deliveredUntilUs.clear();
  }

  public ChunkExtractor.TrackOutputProvider wrap(BaseMediaChunk chunk, BaseMediaChunkOutput output) {
    return (id, type) -> new DeduplicatingOutput(type, getDeliveredUntilUs(type), output.track(id, type));
  }

  private synchronized long getDeliveredUntilUs(int type) {
    Long timeUs = deliveredUntilUs.get(type);
    return timeUs != null ? timeUs : C.TIME_UNSET;
  }

  private synchronized void onDelivered(int type, long timeUs) {
    Long timeUsBefore = deliveredUntilUs.get(type);
    if (timeUsBefore == null || timeUs > timeUsBefore) {
      deliveredUntilUs.put(type, timeUs);
    }
  }

  private final class DeduplicatingOutput implements TrackOutput {

    private final int type;
    /** Samples up to this time came with earlier chunks. */
    private final long thresholdUs;
    private final TrackOutput output;
    private final ByteArrayOutputStream staged = new ByteArrayOutputStream();
    private final byte[] buffer = new byte[4096];

    DeduplicatingOutput(int type, long thresholdUs, TrackOutput output) {
      this.type = type;
      this.thresholdUs = thresholdUs;
      this.output = output;
    }

    @Override
    public void format(Format format) {
      output.format(format);
    }

    @Override
    public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart)
        throws IOException {
      int read = input.read(buffer, 0, Math.min(length, buffer.length));
      if (read == C.RESULT_END_OF_INPUT) {
        if (allowEndOfInput) {
          return C.RESULT_END_OF_INPUT;
        }
        throw new EOFException();
      }
      staged.write(buffer, 0, read);
      return read;
    }

    @Override
    public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
      staged.write(data.getData(), data.getPosition(), length);
      data.skipBytes(length);
    }

    @Override
    public void sampleMetadata(
        long timeUs, int flags, int size, int offset, @Nullable CryptoData cryptoData) {
      // The last offset bytes belong to samples after this one and stay staged.
      byte[] bytes = staged.toByteArray();
      int sampleEnd = bytes.length - offset;
      staged.reset();
      staged.write(bytes, sampleEnd, offset);
      if (thresholdUs != C.TIME_UNSET && timeUs <= thresholdUs) {
        return;
      }
      output.sampleData(new ParsableByteArray(bytes, sampleEnd), sampleEnd);
      output.sampleMetadata(timeUs, flags, size, 0, cryptoData);
      onDelivered(type, timeUs);
    }
  }
}
