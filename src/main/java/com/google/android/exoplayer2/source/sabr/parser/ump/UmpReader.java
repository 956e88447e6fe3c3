package com.google.android.exoplayer2.source.sabr.parser.ump;

import androidx.annotation.Nullable;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the parts of a UMP response. A part is a UMP varint type, a UMP varint size and then that
 * many bytes. In a UMP varint the first byte tells the length: below 0x80 one byte, below 0xC0
 * two, below 0xE0 three, below 0xF0 four, else five (the value is then the next four bytes,
 * little-endian).
 */
public final class UmpReader {

  /** Part types used by the SABR stream. */
  public static final int MEDIA_HEADER = 20;
  public static final int MEDIA = 21;
  public static final int MEDIA_END = 22;
  public static final int LIVE_METADATA = 31;
  public static final int NEXT_REQUEST_POLICY = 35;
  public static final int FORMAT_INITIALIZATION_METADATA = 42;
  public static final int SABR_REDIRECT = 43;
  public static final int SABR_ERROR = 44;
  public static final int RELOAD_PLAYER_RESPONSE = 46;
  public static final int STREAM_PROTECTION_STATUS = 58;

  /** A byte source: an ExtractorInput or an InputStream; -1 at the end. */
  public interface Input {
    int read(byte[] buffer, int offset, int length) throws IOException;
  }

  /** One part of a response. */
  public static final class Part {
    public final int type;
    public final byte[] data;

    public Part(int type, byte[] data) {
      this.type = type;
      this.data = data;
    }
  }

  private final Input input;
  private final byte[] one = new byte[1];

  public UmpReader(Input input) {
    this.input = input;
  }

  /** The next part, or null when the response ends between parts. */
  @Nullable
  public Part read() throws IOException {
    long type = readVarInt(true);
    if (type < 0) {
      return null;
    }
    long size = readVarInt(false);
    if (size > Integer.MAX_VALUE) {
      throw new IOException("UMP part too big: " + size);
    }
    byte[] data = new byte[(int) size];
    readFully(data, 0, data.length);
    return new Part((int) type, data);
  }

  /** Reads a UMP varint at the start of a MEDIA or MEDIA_END payload: {value, length}. */
  public static long[] readVarInt(byte[] data) throws IOException {
    int[] position = new int[1];
    long value = readVarInt((buffer, offset, length) -> {
      if (position[0] >= data.length) {
        return -1;
      }
      buffer[offset] = data[position[0]++];
      return 1;
    }, new byte[1], false);
    return new long[] {value, position[0]};
  }

  private long readVarInt(boolean allowEnd) throws IOException {
    return readVarInt(input, one, allowEnd);
  }

  private static long readVarInt(Input input, byte[] one, boolean allowEnd) throws IOException {
    if (!readByte(input, one, allowEnd)) {
      return -1;
    }
    int first = one[0] & 0xFF;
    int size = first < 0x80 ? 1 : first < 0xC0 ? 2 : first < 0xE0 ? 3 : first < 0xF0 ? 4 : 5;
    // The first byte keeps the low bits below its length marker (none for five bytes).
    long value = size == 5 ? 0 : first & (0xFF >> size);
    int shift = size == 5 ? 0 : 8 - size;
    for (int i = 1; i < size; i++) {
      readByte(input, one, false);
      value |= (long) (one[0] & 0xFF) << shift;
      shift += 8;
    }
    return value;
  }

  private static boolean readByte(Input input, byte[] one, boolean allowEnd) throws IOException {
    int read;
    do {
      read = input.read(one, 0, 1);
    } while (read == 0);
    if (read < 0) {
      if (allowEnd) {
        return false;
      }
      throw new EOFException("UMP response ended inside a part");
    }
    return true;
  }

  private void readFully(byte[] buffer, int offset, int length) throws IOException {
    while (length > 0) {
      int read = input.read(buffer, offset, length);
      if (read < 0) {
        throw new EOFException("UMP response ended inside a part");
      }
      offset += read;
      length -= read;
    }
  }
}
