package com.google.android.exoplayer2.source.sabr.protos;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes protocol buffer wire format: varint and length-delimited fields, in the order they are
 * added. Null values and empty messages are left out, as proto2 optional fields.
 */
public final class ProtoWriter {

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public ProtoWriter varint(int field, long value) {
    writeVarint((long) field << 3);
    writeVarint(value);
    return this;
  }

  public ProtoWriter bool(int field, boolean value) {
    return varint(field, value ? 1 : 0);
  }

  public ProtoWriter bytes(int field, @Nullable byte[] value) {
    if (value != null) {
      writeVarint(((long) field << 3) | 2);
      writeVarint(value.length);
      out.write(value, 0, value.length);
    }
    return this;
  }

  public ProtoWriter string(int field, @Nullable String value) {
    return bytes(field, value != null ? value.getBytes(StandardCharsets.UTF_8) : null);
  }

  /** Writes a nested message, unless it is empty. */
  public ProtoWriter message(int field, ProtoWriter message) {
    return message.out.size() > 0 ? bytes(field, message.toByteArray()) : this;
  }

  public byte[] toByteArray() {
    return out.toByteArray();
  }

  private void writeVarint(long value) {
    // Seven bits per byte, low bits first; the high bit tells that more bytes follow.
    while ((value & ~0x7FL) != 0) {
      out.write((int) ((value & 0x7F) | 0x80));
      value >>>= 7;
    }
    out.write((int) value);
  }
}
