/*
 * Reads and rewrites the position inside a playlist continuation token, which is base64
 * protobuf-style data nested several levels deep. Outer field 80226972 holds a message whose field
 * 3 is base64 text of another message, and that message's field 15 is a "PT:" string followed by
 * base64 of the entry message. decodeToken walks this path to read the entry; rewriteToken walks
 * the same path, edits the entry and the page field, then re-encodes each level in reverse. A
 * shape mismatch yields null, and the public methods also turn IllegalArgumentException into null.
 */
package com.dortevo.youtubeapi.browse.v2

/**
 * Reads and rewrites the resume position stored inside a playlist continuation token.
 */
object PlaylistCursor {
    // Prefix of the nested token that holds the entry fields
    private const val TOKEN_PREFIX = "PT:"
    /**
     * Field 15 and page field 1 belong to the middle message; fields 4 and 1 belong to the entry
     * message.
     */
    private const val TOKEN_FIELD = 15L
    private const val PAGE_FIELD = 1L
    private const val ENTRY_FIELD = 4L
    private const val POSITION_FIELD = 1L

    /** Position stored in field 1 of the entry token, or null if the token has another shape. */
    fun getPosition(token: String): Int? = try {
        // Only a varint (wire type 0) field 1 counts as a position.
        decodeToken(token)?.let { ContinuationProto.find(it, POSITION_FIELD) }
            ?.takeIf { it.wireType == ContinuationProto.WIRE_VARINT }
            ?.value?.toInt()
    } catch (ignored: IllegalArgumentException) {
        null
    }

    /** Token rebuilt with the entry position set to [position], field 4 dropped and the page field set to [page]. */
    fun withPosition(token: String, position: Int, page: Int): String? = try {
        // Example: entry fields [1:5, 4:x, 2:y] with position 30 become [1:30, 2:y], in the same
        // order.
        rewriteToken(token, page) { entry ->
            entry
                .map {
                    if (it.number == POSITION_FIELD) {
                        ContinuationProto.Field(POSITION_FIELD, ContinuationProto.WIRE_VARINT, position.toLong(), null)
                    } else if (it.number == ENTRY_FIELD) {
                        null
                    } else {
                        it
                    }
                }
                .filterNotNull()
        }
    } catch (ignored: IllegalArgumentException) {
        null
    }

    /**
     * Fields of the prefixed token nested in the continuation (field 80226972, then field 3, then
     * field 15), or null if the wire shape differs.
     */
    private fun decodeToken(token: String): List<ContinuationProto.Field>? {
        val outer = ContinuationProto.parse(ContinuationProto.decodeBase64(token))
        val continuation = ContinuationProto.find(outer, ContinuationProto.CONTINUATION_FIELD)
            ?.bytes?.let(ContinuationProto::parse) ?: return null
        val inner = ContinuationProto.find(continuation, ContinuationProto.PARAMS_FIELD)
            ?.bytes ?: return null
        // The bytes of field 3 are base64 text, hence the second decode.
        val body = ContinuationProto.parse(ContinuationProto.decodeBase64(String(inner)))

        return ContinuationProto.find(body, TOKEN_FIELD)?.bytes
            ?.let { String(it) }
            ?.takeIf { it.startsWith(TOKEN_PREFIX) }
            ?.let { ContinuationProto.parse(ContinuationProto.decodeBase64(it.substring(TOKEN_PREFIX.length))) }
    }

    /**
     * Runs [rewrite] over the fields of the prefixed token, sets the page field next to it to [page]
     * and wraps the result back into the whole token. Null if the token has another shape.
     */
    private fun rewriteToken(
        token: String,
        page: Int,
        rewrite: (List<ContinuationProto.Field>) -> List<ContinuationProto.Field>,
    ): String? {
        val outer = ContinuationProto.parse(ContinuationProto.decodeBase64(token))
        val continuation = ContinuationProto.find(outer, ContinuationProto.CONTINUATION_FIELD)
            ?.bytes?.let(ContinuationProto::parse) ?: return null
        val earlier = ContinuationProto.find(continuation, ContinuationProto.PARAMS_FIELD)
            ?.bytes ?: return null
        val earlierFields = ContinuationProto.parse(ContinuationProto.decodeBase64(String(earlier)))
        val inner = ContinuationProto.find(earlierFields, TOKEN_FIELD)
            ?.bytes
            ?.let { String(it) }
            ?.takeIf { it.startsWith(TOKEN_PREFIX) } ?: return null
        val entry = ContinuationProto.parse(ContinuationProto.decodeBase64(inner.substring(TOKEN_PREFIX.length)))
        // Requiring a varint position here makes withPosition reject the same tokens that
        // getPosition rejects, so no position field is ever added.
        ContinuationProto.find(entry, POSITION_FIELD)
            ?.takeIf { it.wireType == ContinuationProto.WIRE_VARINT } ?: return null

        val newInner = TOKEN_PREFIX + ContinuationProto.encodeBase64(ContinuationProto.encode(rewrite(entry)), false)
        val newEarlier = ContinuationProto.replace(earlierFields.map {
            // Only a varint field 1 is replaced; if the middle message has none, nothing is added.
            if (it.number == PAGE_FIELD && it.wireType == ContinuationProto.WIRE_VARINT) {
                ContinuationProto.Field(PAGE_FIELD, ContinuationProto.WIRE_VARINT, page.toLong(), null)
            } else {
                it
            }
        }, TOKEN_FIELD, newInner.toByteArray())
        // Each level is rebuilt from the innermost out, since every outer field embeds the encoded
        // bytes of the level below.
        val newContinuation = ContinuationProto.replace(
            continuation,
            ContinuationProto.PARAMS_FIELD,
            ContinuationProto.encodeBase64(ContinuationProto.encode(newEarlier), true).toByteArray(),
        )
        val newOuter = ContinuationProto.replace(
            outer,
            ContinuationProto.CONTINUATION_FIELD,
            ContinuationProto.encode(newContinuation),
        )

        return ContinuationProto.encodeBase64(ContinuationProto.encode(newOuter), true)
    }
}
