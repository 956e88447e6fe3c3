/*
 * Reads numeric fields from protobuf blobs that arrive as percent-encoded, URL-safe base64
 * strings. fromBase64 turns the string into bytes. Callers then use enterMessage to step into a
 * nested message and readNumber to fetch varint fields. Both methods scan forward from a shared
 * position, so fields must be requested in the order they appear, and a field that has been passed
 * cannot be read again.
 */
package com.dortevo.youtubeapi.common.helpers

import android.net.Uri
import android.util.Base64

private const val WIRE_VARINT = 0

private const val WIRE_FIXED64 = 1

private const val WIRE_LENGTH = 2

private const val WIRE_FIXED32 = 5

/**
 * Minimal protobuf reader for numeric fields in URL-safe base64 encoded params blobs.
 */
class ProtoReader(private val bytes: ByteArray) {
    private var position = 0
    private var end = bytes.size

    fun enterMessage(field: Int): Boolean {
        val length = findField(field, WIRE_LENGTH) ?: return false
        // Position now sits at the start of the nested payload, so narrowing end confines all
        // later lookups to it; nothing widens the window again.
        end = position + length.toInt()

        return true
    }

    fun readNumber(field: Int): Long? = findField(field, WIRE_VARINT)

    private fun findField(field: Int, wireType: Int): Long? {
        while (position < end) {
            val tag = readVarint() ?: return null

            val type = (tag and 0x07).toInt()

            // For varints this is the value itself, for other types the number of bytes to skip
            val value = when (type) {
                WIRE_VARINT -> readVarint()
                // A length that would run past the current window yields null instead of skipping
                // out of range.
                WIRE_LENGTH -> readVarint()?.takeIf { it >= 0 && position + it <= end }
                WIRE_FIXED64 -> 8L
                WIRE_FIXED32 -> 4L
                else -> return null
            } ?: return null

            // The low three bits of a tag are the wire type and the rest is the field number, so
            // tag 0x08 is field 1 as a varint.
            if ((tag ushr 3).toInt() == field && type == wireType) {
                return value
            }

            if (type != WIRE_VARINT) {
                position += value.toInt()
            }
        }

        return null
    }

    private fun readVarint(): Long? {
        var result = 0L
        var shift = 0

        // The shift cap stops a run of continuation bytes after ten bytes, which returns null.
        while (position < end && shift < 64) {
            val byte = bytes[position++]

            result = result or ((byte.toLong() and 0x7F) shl shift)

            if ((byte.toInt() and 0x80) == 0) {
                return result
            }

            shift += 7
        }

        return null
    }

    companion object {
        fun fromBase64(params: String): ProtoReader? {
            // Percent-encoding is undone first, then the URL-safe '-' and '_' are mapped back to
            // the standard alphabet.
            val base64 = Uri.decode(params).replace('-', '+').replace('_', '/')
            val bytes = try {
                Base64.decode(base64, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                return null
            }

            return ProtoReader(bytes)
        }
    }
}
