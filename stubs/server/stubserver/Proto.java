package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Protobuf wire format and url-safe base64 for the stand-in's next-page tokens: a writer of
 * varint and bytes fields, and a reader of one message's top-level fields (last one wins).
 */
final class Proto {
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    Proto varint(int field, long value) {
        writeVarint((long) field << 3);
        writeVarint(value);
        return this;
    }

    Proto bytes(int field, byte[] bytes) {
        writeVarint(((long) field << 3) | 2);
        writeVarint(bytes.length);
        mOut.write(bytes, 0, bytes.length);
        return this;
    }

    Proto string(int field, String text) {
        return text != null ? bytes(field, text.getBytes(StandardCharsets.UTF_8)) : this;
    }

    Proto message(int field, Proto message) {
        return bytes(field, message.toBytes());
    }

    byte[] toBytes() {
        return mOut.toByteArray();
    }

    private void writeVarint(long value) {
        while ((value & ~0x7FL) != 0) {
            mOut.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        mOut.write((int) value);
    }

    /** Field number to its value: a Long for varints, a byte[] otherwise. */
    static Map<Integer, Object> parse(byte[] bytes) {
        Map<Integer, Object> fields = new LinkedHashMap<>();
        int[] index = {0};
        while (index[0] < bytes.length) {
            long tag = readVarint(bytes, index);
            int type = (int) (tag & 7);
            int field = (int) (tag >>> 3);
            if (type == 0) {
                fields.put(field, readVarint(bytes, index));
            } else {
                int length = type == 2 ? (int) readVarint(bytes, index) : type == 1 ? 8 : 4;
                if (type != 2 && type != 1 && type != 5 || index[0] + length > bytes.length || length < 0) {
                    throw new IllegalArgumentException("Bad protobuf");
                }
                byte[] value = new byte[length];
                System.arraycopy(bytes, index[0], value, 0, length);
                index[0] += length;
                fields.put(field, value);
            }
        }
        return fields;
    }

    static String text(Map<Integer, Object> fields, int field) {
        Object value = fields.get(field);
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : null;
    }

    static Map<Integer, Object> message(Map<Integer, Object> fields, int field) {
        Object value = fields.get(field);
        return value instanceof byte[] ? parse((byte[]) value) : new LinkedHashMap<>();
    }

    static long number(Map<Integer, Object> fields, int field) {
        Object value = fields.get(field);
        return value instanceof Long ? (Long) value : 0;
    }

    private static long readVarint(byte[] bytes, int[] index) {
        long value = 0;
        for (int shift = 0; shift < 64 && index[0] < bytes.length; shift += 7) {
            int b = bytes[index[0]++];
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("Bad varint");
    }

    /** Url-safe base64, padding written as %3D when asked (as the app's tokens carry it). */
    static String encode(byte[] bytes, boolean padding) {
        String text = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        return padding ? text + "%3D".repeat((4 - text.length() % 4) % 4) : text;
    }

    /** Reads url-safe or plain base64, with or without padding, percent-escaped or not. */
    static byte[] decode(String text) {
        String plain = text.replace("%3D", "=").replace("%2B", "+").replace("%2F", "/").replace('+', '-').replace('/', '_');
        return Base64.getUrlDecoder().decode(plain.replace("=", ""));
    }
}
