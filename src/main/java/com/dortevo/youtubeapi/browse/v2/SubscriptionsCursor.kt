/*
 * Walks a subscriptions continuation token through its nested base64 and protobuf layers to the
 * lastRead message, then either reads its seconds value or rebuilds every layer around a rewritten
 * copy. getTime uses the read-only walk in decodeLastRead, while withTime passes a field-rewriting
 * lambda to rewriteLastRead, which keeps each parsed layer so it can replace one field per layer
 * from the inside out. Both public methods return null when a layer is missing or unparseable, or
 * when an IllegalArgumentException escapes the walk.
 */
package com.dortevo.youtubeapi.browse.v2

/**
 * Reads and patches the "last read" cursor nested inside a subscriptions
 * continuation token.
 *
 * Nested path:
 *
 * ```
 * field 80226972   (bytes)            wrapper
 *   field 3        (base64 string)    inner envelope
 *     field 15     (base64 string)    feed params
 *       field 319559988 (bytes)       cursor
 *         field 6  (bytes)            lastRead
 *           field 1 (bytes)           time -> field 1 varint: seconds
 *           field 2                   video
 * ```
 */
internal object SubscriptionsCursor {
    /**
     * Pull the cursor's time (seconds) out of a continuation token,
     * or null when it isn't present/parseable.
     */
    fun getTime(token: String): Long? = try {
        // The chain stops at the first missing step, and the seconds field must be a varint (wire
        // type 0), so a length-delimited field 1 inside time yields null instead of a misread
        // value.
        decodeLastRead(token)
            ?.let { lastRead -> ContinuationProto.find(lastRead, TIME_FIELD)?.bytes }
            ?.let { timeBytes -> ContinuationProto.parse(timeBytes) }
            ?.let { timeFields -> ContinuationProto.find(timeFields, SECONDS_FIELD) }
            ?.takeIf { it.wireType == ContinuationProto.WIRE_VARINT }
            ?.value
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Rewrite the `lastRead` cursor's `time` (seconds field) to [seconds]
     * and clear the video field. Returns null if [token] isn't a
     * recognizable token.
     */
    fun withTime(token: String, seconds: Long): String? = try {
        // Only existing lastRead fields are visited, so fields other than time and video keep
        // their order and values, and a time or video field absent from the input is not added.
        rewriteLastRead(token) { lastReadFields ->
            lastReadFields.map { f ->
                when (f.number) {
                    // The whole time message is replaced by one holding only the seconds varint,
                    // so any other fields it carried are dropped; for example, seconds = 3600
                    // becomes field 1, wire type 0, value 3600.
                    TIME_FIELD -> ContinuationProto.bytesField(
                        TIME_FIELD,
                        ContinuationProto.encode(
                            listOf(ContinuationProto.Field(SECONDS_FIELD, ContinuationProto.WIRE_VARINT, seconds, null))
                        )
                    )
                    // Video stays present as a zero-length bytes field instead of being removed.
                    VIDEO_FIELD -> ContinuationProto.bytesField(VIDEO_FIELD, ByteArray(0))
                    else -> f
                }
            }
        }
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Fields 3 and 15 hold base64 text stored as UTF-8 bytes and must be decoded before parsing,
     * while the wrapper, cursor and lastRead bytes are parsed directly.
     */
    private fun decodeLastRead(token: String): List<ContinuationProto.Field>? {
        val outer = ContinuationProto.parse(ContinuationProto.decodeBase64(token))
        val middleBytes = ContinuationProto.find(outer, ContinuationProto.CONTINUATION_FIELD)?.bytes ?: return null
        val middle = ContinuationProto.parse(middleBytes) ?: return null
        val innerBytes = ContinuationProto.find(middle, ContinuationProto.PARAMS_FIELD)?.bytes ?: return null
        val inner = ContinuationProto.parse(ContinuationProto.decodeBase64(String(innerBytes, Charsets.UTF_8))) ?: return null
        val pageBytes = ContinuationProto.find(inner, FEED_FIELD)?.bytes ?: return null
        val page = ContinuationProto.parse(ContinuationProto.decodeBase64(String(pageBytes, Charsets.UTF_8))) ?: return null
        val cursorBytes = ContinuationProto.find(page, CURSOR_FIELD)?.bytes ?: return null
        val cursor = ContinuationProto.parse(cursorBytes) ?: return null
        val lastReadBytes = ContinuationProto.find(cursor, LAST_READ_FIELD)?.bytes ?: return null
        return ContinuationProto.parse(lastReadBytes)
    }

    /**
     * Re-walks the nesting, applies [rewrite] to the innermost `lastRead`
     * message's parsed fields, then re-encapsulates: the feed params layer
     * is base64-encoded without padding, the inner envelope and the whole
     * token with padding.
     */
    private fun rewriteLastRead(
        token: String,
        rewrite: (List<ContinuationProto.Field>) -> List<ContinuationProto.Field>
    ): String? {
        // This repeats the walk in decodeLastRead because every intermediate parsed layer is
        // needed to rebuild the token.
        val outer = ContinuationProto.parse(ContinuationProto.decodeBase64(token))
        val middleBytes = ContinuationProto.find(outer, ContinuationProto.CONTINUATION_FIELD)?.bytes ?: return null
        val middle = ContinuationProto.parse(middleBytes) ?: return null
        val innerBytes = ContinuationProto.find(middle, ContinuationProto.PARAMS_FIELD)?.bytes ?: return null
        val inner = ContinuationProto.parse(ContinuationProto.decodeBase64(String(innerBytes, Charsets.UTF_8))) ?: return null
        val pageBytes = ContinuationProto.find(inner, FEED_FIELD)?.bytes ?: return null
        val page = ContinuationProto.parse(ContinuationProto.decodeBase64(String(pageBytes, Charsets.UTF_8))) ?: return null
        val cursorBytes = ContinuationProto.find(page, CURSOR_FIELD)?.bytes ?: return null
        val cursor = ContinuationProto.parse(cursorBytes) ?: return null
        val lastReadBytes = ContinuationProto.find(cursor, LAST_READ_FIELD)?.bytes ?: return null
        val lastReadFields = ContinuationProto.parse(lastReadBytes) ?: return null

        // Each replace swaps one field in the parent's parsed list, and that list is re-encoded to
        // become the payload of the next layer up.
        val newCursor = ContinuationProto.replace(cursor, LAST_READ_FIELD,
            ContinuationProto.encode(rewrite(lastReadFields)))
        val newPage = ContinuationProto.replace(page, CURSOR_FIELD,
            ContinuationProto.encode(newCursor))
        // The new base64 text is stored as UTF-8 bytes, mirroring the String(…, UTF_8) decode on
        // the way in.
        val newInner = ContinuationProto.replace(inner, FEED_FIELD,
            ContinuationProto.encodeBase64(ContinuationProto.encode(newPage), withPadding = false).toByteArray(Charsets.UTF_8))
        val newMiddle = ContinuationProto.replace(middle, ContinuationProto.PARAMS_FIELD,
            ContinuationProto.encodeBase64(ContinuationProto.encode(newInner), withPadding = true).toByteArray(Charsets.UTF_8))
        return ContinuationProto.encodeBase64(
            ContinuationProto.encode(ContinuationProto.replace(outer, ContinuationProto.CONTINUATION_FIELD, ContinuationProto.encode(newMiddle))),
            withPadding = true)
    }

    private const val FEED_FIELD = 15L
    private const val CURSOR_FIELD = 319559988L
    private const val LAST_READ_FIELD = 6L
    private const val TIME_FIELD = 1L
    /**
     * TIME_FIELD and SECONDS_FIELD share the number 1 but belong to different messages: time sits
     * inside lastRead, and seconds sits inside time.
     */
    private const val SECONDS_FIELD = 1L
    private const val VIDEO_FIELD = 2L
}
