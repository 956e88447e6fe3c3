package com.google.android.exoplayer2.source.sabr.protos.videostreaming;

import com.google.android.exoplayer2.source.sabr.protos.ProtoReader;
import com.google.android.exoplayer2.source.sabr.protos.misc.FormatId;

import java.io.IOException;

/**
 * The header of one segment in a UMP response: 1 header_id, 3 itag, 4 lmt, 8
 * is_init_seg, 9 sequence_number, 11 start_ms, 12 duration_ms, 13 format_id, 14 content_length.
 */
public final class MediaHeader {

  private int headerId;
  private int itag;
  private long lmt;
  private boolean isInitSeg;
  private boolean hasSequenceNumber;
  private int sequenceNumber;
  private long startMs;
  private long durationMs;
  private long contentLength;

  private MediaHeader() {}

  public static MediaHeader parseFrom(byte[] data) throws IOException {
    MediaHeader header = new MediaHeader();
    ProtoReader reader = new ProtoReader(data);
    while (reader.next()) {
      switch (reader.field()) {
        case 1:
          header.headerId = (int) reader.varint();
          break;
        case 3:
          header.itag = (int) reader.varint();
          break;
        case 4:
          header.lmt = reader.varint();
          break;
        case 8:
          header.isInitSeg = reader.bool();
          break;
        case 9:
          header.hasSequenceNumber = true;
          header.sequenceNumber = (int) reader.varint();
          break;
        case 11:
          header.startMs = reader.varint();
          break;
        case 12:
          header.durationMs = reader.varint();
          break;
        case 13:
          // A format id, when given, names the itag as well.
          header.itag = FormatId.parseFrom(reader.bytes()).getItag();
          break;
        case 14:
          header.contentLength = reader.varint();
          break;
        default:
          reader.skip();
      }
    }
    return header;
  }

  public int getHeaderId() {
    return headerId;
  }

  public int getItag() {
    return itag;
  }

  public long getLmt() {
    return lmt;
  }

  public boolean getIsInitSeg() {
    return isInitSeg;
  }

  public boolean hasSequenceNumber() {
    return hasSequenceNumber;
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }

  public long getStartMs() {
    return startMs;
  }

  public long getDurationMs() {
    return durationMs;
  }

  public long getContentLength() {
    return contentLength;
  }

  public Builder toBuilder() {
    return new Builder(this);
  }

  /** Builds a copy of a header with another sequence number or start. */
  public static final class Builder {

    private final MediaHeader header = new MediaHeader();

    private Builder(MediaHeader from) {
      header.headerId = from.headerId;
      header.itag = from.itag;
      header.lmt = from.lmt;
      header.isInitSeg = from.isInitSeg;
      header.hasSequenceNumber = from.hasSequenceNumber;
      header.sequenceNumber = from.sequenceNumber;
      header.startMs = from.startMs;
      header.durationMs = from.durationMs;
      header.contentLength = from.contentLength;
    }

    public Builder setSequenceNumber(int sequenceNumber) {
      header.hasSequenceNumber = true;
      header.sequenceNumber = sequenceNumber;
      return this;
    }

    public Builder setStartMs(long startMs) {
      header.startMs = startMs;
      return this;
    }

    public MediaHeader build() {
      return header.toBuilder().header;
    }
  }
}
