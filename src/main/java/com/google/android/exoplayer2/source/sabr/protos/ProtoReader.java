package com.google.android.exoplayer2.source.sabr.protos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads protocol buffer wire format one field at a time:
 * {@code while (reader.next()) { switch (reader.field()) { case 1: x = reader.varint(); break;
 * default: reader.skip(); } }}.
 */
public final class ProtoReader {

  private final byte[] data;
  private int position;
  private int field;
  private int wireType;

  public ProtoReader(byte[] data) {
    this.data = data;
  }

  /** Reads the next field's tag; false at the end of the data. */
  public boolean next() throws IOException {
    if (position >= data.length) {
      return false;
    }
    long tag = readVarint();
    field = (int) (tag >>> 3);
    wireType = (int) (tag & 7);
    return true;
  }

  public int field() {
    return field;
  }

  public long varint() throws IOException {
    if (wireType != 0) {
      throw new IOException("Field " + field + " is not a varint");
    }
    return readVarint();
  }

  public boolean bool() throws IOException {
    return varint() != 0;
  }

  public byte[] bytes() throws IOException {
    if (wireType != 2) {
      throw new IOException("Field " + field + " is not length-delimited");
    }
    int length = (int) readVarint();
    if (length < 0 || position + length > data.length) {
      throw new IOException("Truncated field " + field);
    }
    position += length;
    return Arrays.copyOfRange(data, position - length, position);
  }

  public String string() throws IOException {
    return new String(bytes(), StandardCharsets.UTF_8);
  }

  /** Skips the value of the current field, whatever its wire type. */
  public void skip() throws IOException {
    switch (wireType) {
      case 0:
        readVarint();
        break;
      case 1:
        position += 8;
        break;
      case 2:
        bytes();
        break;
      case 5:
        position += 4;
        break;
      default:
        throw new IOException("Unknown wire type " + wireType);
    }
  }

  private long readVarint() throws IOException {
    long value = 0;
    for (int shift = 0; shift < 64; shift += 7) {
      if (position >= data.length) {
        throw new IOException("Truncated varint");
      }
      int b = data[position++];
      value |= (long) (b & 0x7F) << shift;
      if ((b & 0x80) == 0) {
        return value;
      }
    }
    throw new IOException("Malformed varint");
  }
}
