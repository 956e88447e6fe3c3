package com.google.android.exoplayer2.source.sabr.parser.adapter;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.BrokenResponseError;
import com.google.android.exoplayer2.source.sabr.parser.ump.UmpReader;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads a SABR response (UMP) part by part, gives each part to the stream and feeds every whole
 * segment the stream hands back to the container extractor, as an input of its own. A connection
 * failure inside the response ends it early and is kept in the stream, so the segments read so
 * far count and the chunk source can move to another media network.
 */
abstract class SabrExtractorAdapter implements Extractor {

  private final Extractor extractor;
  @Nullable private final SabrStream sabrStream;
  private final PositionHolder positionHolder = new PositionHolder();

  SabrExtractorAdapter(Extractor extractor, @Nullable SabrStream sabrStream) {
    this.extractor = extractor;
    this.sabrStream = sabrStream;
  }

  @Override
  public boolean sniff(ExtractorInput input) {
    return true;
  }

  @Override
  public void init(ExtractorOutput output) {
    extractor.init(output);
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    if (sabrStream == null) {
      return extractor.read(input, seekPosition);
    }
    UmpReader.Part part;
    try {
      part = new UmpReader(input::read).read();
    } catch (EOFException e) {
      throw new IOException(new BrokenResponseError(e.getMessage()));
    } catch (HttpDataSource.HttpDataSourceException e) {
      if (Thread.currentThread().isInterrupted()) {
        throw e;
      }
      sabrStream.setResponseError(e);
      part = null;
    }
    if (part == null) {
      sabrStream.onResponseEnd();
      return RESULT_END_OF_INPUT;
    }
    byte[] segment = sabrStream.process(part);
    if (segment != null) {
      feed(segment);
    }
    return RESULT_CONTINUE;
  }

  private void feed(byte[] segment) throws IOException {
    ByteArrayDataSource source = new ByteArrayDataSource(segment);
    source.open(new DataSpec(Uri.EMPTY));
    ExtractorInput input = new DefaultExtractorInput(source, 0, segment.length);
    while (extractor.read(input, positionHolder) == RESULT_CONTINUE) {
      // Until the segment is used up.
    }
  }

  @Override
  public void seek(long position, long timeUs) {
    extractor.seek(position, timeUs);
  }

  @Override
  public void release() {
    extractor.release();
  }
}
