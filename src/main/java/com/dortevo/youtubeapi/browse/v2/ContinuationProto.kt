/*
 * Reads and writes the protobuf wire format, so a base64 continuation token can be split into flat
 * fields, have one field swapped for new bytes, and be re-encoded. parse returns only top-level
 * fields, in their original order, and does not recurse into nested messages. find and replace
 * work on that list, and encode writes the list back out.
 */
package com.dortevo.youtubeapi.browse.v2

import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

internal object ContinuationProto {
    const val CONTINUATION_FIELD = 80226972L
    const val PARAMS_FIELD = 3L
    const val WIRE_BYTES = 2

    /**
     * value is set only for varint fields; bytes holds the raw payload, without tag or length
     * prefix, for every other wire type.
     */
    class Field(val number: Long, val wireType: Int, val value: Long, val bytes: ByteArray?)

    const val WIRE_VARINT = 0
    private const val WIRE_FIXED64 = 1
    private const val WIRE_FIXED32 = 5

    fun parse(bytes: ByteArray): List<Field> {
        val result = mutableListOf<Field>()
        var index = 0

        // Base-128 varint, least significant group first
        fun readVarint(): Long {
            var value = 0L
            var shift = 0
            // The loop stops after ten bytes at most; running out of input before reaching a byte
            // with a clear high bit throws. For example, bytes 0xAC 0x02 give 0x2C or (2 shl 7) =
            // 300.
            while (index < bytes.size && shift < 64) {
                val current = bytes[index++].toInt()
                value = value or ((current and 0x7F).toLong() shl shift)
                if ((current and 0x80) == 0) return value
                shift += 7
            }
            throw IllegalArgumentException("Bad varint")
        }

        fun readBytes(length: Int): ByteArray {
            if (length < 0 || index + length > bytes.size) throw IllegalArgumentException("Bad length")
            val data = bytes.copyOfRange(index, index + length)
            index += length
            return data
        }

        while (index < bytes.size) {
            val tag = readVarint()
            // The low three bits hold the wire type: tag 0x1A gives field 3, wire type 2.
            val number = tag ushr 3
            // Wire types 3 and 4 reach the else branch and throw.
            when (val wireType = (tag and 7).toInt()) {
                WIRE_VARINT -> result += Field(number, wireType, readVarint(), null)
                WIRE_FIXED64 -> result += Field(number, wireType, 0L, readBytes(8))
                WIRE_BYTES -> {
                    // readBytes rejects a length that turns negative after toInt.
                    val length = readVarint().toInt()
                    result += Field(number, wireType, 0L, readBytes(length))
                }
                WIRE_FIXED32 -> result += Field(number, wireType, 0L, readBytes(4))
                else -> throw IllegalArgumentException("Wire type $wireType")
            }
        }
        return result
    }

    fun find(fields: List<Field>, number: Long): Field? = fields.firstOrNull { it.number == number }

    /**
     * Every field with that number is swapped, not just the first; all other fields keep their
     * place.
     */
    fun replace(fields: List<Field>, number: Long, bytes: ByteArray): List<Field> = fields.map {
        if (it.number == number) bytesField(number, bytes) else it
    }

    fun bytesField(number: Long, bytes: ByteArray): Field = Field(number, WIRE_BYTES, 0L, bytes)

    fun encode(fields: List<Field>): ByteArray {
        val output = ByteArrayOutputStream()
        fields.forEach {
            // Fixed32 and fixed64 fields are written back as their stored bytes, so bytes must be
            // non-null for every non-varint field.
            writeVarint(output, (it.number shl 3) or it.wireType.toLong())
            when (it.wireType) {
                WIRE_VARINT -> writeVarint(output, it.value)
                WIRE_BYTES -> {
                    val bytes = it.bytes!!
                    writeVarint(output, bytes.size.toLong())
                    output.write(bytes)
                }
                else -> output.write(it.bytes!!)
            }
        }
        return output.toByteArray()
    }

    /**
     * Percent-decoding comes first so that a %3D taken from a URL becomes padding again.
     */
    fun decodeBase64(text: String): ByteArray =
        android.util.Base64.decode(Uri.decode(text), android.util.Base64.URL_SAFE)

    fun encodeBase64(bytes: ByteArray, withPadding: Boolean): String {
        // Padding, when kept, is percent-encoded.
        val flags = android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or if (withPadding) 0 else android.util.Base64.NO_PADDING
        // With padding, two input bytes give three characters plus one "=", which becomes "%3D".
        return android.util.Base64.encodeToString(bytes, flags).replace("=", "%3D")
    }

    private fun writeVarint(output: ByteArrayOutputStream, value: Long) {
        var current = value
        // Each byte carries seven bits, low group first, with the high bit set on every byte
        // except the last. ushr ends negative values after ten bytes.
        while (current and -128 != 0L) {
            output.write(((current and 127) or 128).toInt())
            current = current ushr 7
        }
        output.write(current.toInt())
    }
}
