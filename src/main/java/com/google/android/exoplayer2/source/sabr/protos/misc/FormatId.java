package com.google.android.exoplayer2.source.sabr.protos.misc;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.sabr.protos.ProtoReader;
import com.google.android.exoplayer2.source.sabr.protos.ProtoWriter;

import java.io.IOException;

/** A format of a video: 1 itag, 2 last_modified, 3 xtags. */
public final class FormatId {

  private final int itag;
  private final long lastModified;
  @Nullable private final String xtags;

  public FormatId(int itag, long lastModified, @Nullable String xtags) {
    this.itag = itag;
    this.lastModified = lastModified;
    this.xtags = xtags;
  }

  public int getItag() {
    return itag;
  }

  public ProtoWriter toProto() {
    ProtoWriter writer = new ProtoWriter().varint(1, itag);
    if (lastModified != 0) {
      writer.varint(2, lastModified);
    }
    return writer.string(3, xtags);
  }

  public static FormatId parseFrom(byte[] data) throws IOException {
    int itag = 0;
    long lastModified = 0;
    String xtags = null;
    ProtoReader reader = new ProtoReader(data);
    while (reader.next()) {
      switch (reader.field()) {
        case 1:
          itag = (int) reader.varint();
          break;
        case 2:
          lastModified = reader.varint();
          break;
        case 3:
          xtags = reader.string();
          break;
        default:
          reader.skip();
      }
    }
    return new FormatId(itag, lastModified, xtags);
  }
}
