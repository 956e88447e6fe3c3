/*
 * Keeps an OAuth auth header and a TV PoToken as JSON strings in MediaServiceData, and reads them
 * back only after freshness and ownership checks. The header is tied to a SHA-256 hash of the
 * refresh token it was stored with, so a different refresh token cannot load it. Each store
 * overwrites the single kept value. visitorIdOf stands apart: it parses the visitor id out of
 * visitorData.
 */
package com.dortevo.youtubeapi.service.internal

import android.util.Base64
import com.google.gson.Gson
import com.dortevo.googlecommon.common.models.auth.AuthHeader
import com.dortevo.sharedutils.mylogger.Log
import com.dortevo.sharedutils.prefs.GlobalPreferences
import java.security.MessageDigest

/** JSON-backed kept-token helpers for the OAuth auth header and the TV PoToken. */
object KeptTokens {
    private const val TAG = "KeptTokens"
    private val gson = Gson()

    /**
     * Returns the kept auth header only when it is fresh and was stored for the same refresh token.
     * Returns null when prefs are unavailable.
     */
    @JvmStatic
    fun loadAuthHeader(refreshToken: String?): AuthHeader? {
        if (refreshToken == null) return null
        val data = getData()
        // Malformed JSON is logged and then treated as if nothing were stored.
        val keptAuthHeader = load(data?.keptAuthHeader, KeptAuthHeader::class.java) ?: return null
        val header = keptAuthHeader.header ?: return null
        // Only hashes are compared, and the stored account field holds the hash rather than the
        // raw refresh token.
        if (keptAuthHeader.account != hash(refreshToken)) return null

        // A stale header returns null but stays stored until it is replaced or cleared.
        return AuthHeader(
            header,
            keptAuthHeader.createdMs,
            keptAuthHeader.expiresMs
        ).takeIf { it.isFresh }
    }

    @JvmStatic
    fun storeAuthHeader(refreshToken: String?, authHeader: AuthHeader?) {
        // A null token or header stores nothing and keeps any previous value.
        if (refreshToken == null || authHeader == null) return
        val data = getData() ?: return
        val keptAuthHeader = KeptAuthHeader(
            header = authHeader.header,
            account = hash(refreshToken),
            createdMs = authHeader.createdMs,
            expiresMs = authHeader.expiresMs
        )
        data.keptAuthHeader = toJson(keptAuthHeader)
    }

    // Removes the kept header only if it is exactly the given one
    @JvmStatic
    fun clearAuthHeader(header: String) {
        val data = getData() ?: return
        val keptAuthHeader = load(data.keptAuthHeader, KeptAuthHeader::class.java) ?: return
        if (keptAuthHeader.header == header) {
            data.keptAuthHeader = null
        }
    }

    // the kept token is only returned while unexpired and for the exact user agent it was stored with
    fun loadTvPoToken(userAgent: String): TvPoToken? {
        val data = getData()
        val keptTvPoToken = load(data?.keptTvPoToken, TvPoToken::class.java) ?: return null
        // A token stored with a null userAgent never matches, because the requested userAgent is
        // non-null.
        return keptTvPoToken.takeIf {
            System.currentTimeMillis() < it.expirationMs && it.userAgent == userAgent
        }
    }

    fun storeTvPoToken(poToken: TvPoToken) {
        val data = getData() ?: return
        data.keptTvPoToken = toJson(poToken)
    }

    fun clearTvPoToken() {
        val data = getData() ?: return
        // Skips the assignment when nothing is stored.
        if (data.keptTvPoToken != null) data.keptTvPoToken = null
    }

    /**
     * visitorData is a URL-encoded base64 protobuf whose field 1 is the visitorId.
     * Returns that field, or null if it can't be read.
     */
    @JvmStatic
    fun visitorIdOf(visitorData: String?): String? {
        visitorData ?: return null
        // the base64 may carry percent-encoded '=', '+', '/'
        val base64 = visitorData
            .replace("%3D", "=")
            .replace("%2B", "+")
            .replace("%2F", "/")
            .replace('-', '+') // base64url variant
            .replace('_', '/')

        val payload = try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // field 1, wire type 2 (tag byte 0x0A), single-byte length
        if (payload.size < 2 || payload[0] != 0x0A.toByte()) return null
        val length = payload[1].toInt()
        // Example: a 7-byte payload starting 0x0A, 5 gives length 5, which fits 1..5. Length bytes
        // above 127 become negative through toInt and fail this check.
        if (length !in 1..payload.size - 2) return null
        // Only field 1 is read, and any bytes after it are ignored.
        return String(payload, 2, length, Charsets.US_ASCII)
    }

    private fun <T> load(json: String?, type: Class<T>): T? =
        json?.let {
            try {
                gson.fromJson(it, type)
            } catch (e: Exception) {
                Log.e(TAG, "Can't read a kept token: %s", e.message)
                null
            }
        }

    private fun toJson(value: Any): String = gson.toJson(value)

    /**
     * Null until GlobalPreferences is initialized, which makes every load return null and every
     * store or clear do nothing.
     */
    private fun getData(): MediaServiceData? =
        if (GlobalPreferences.isInitialized()) MediaServiceData.instance() else null

    /**
     * Produces 64 lowercase hex characters, two for each digest byte.
     */
    private fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it)
        }

    /**
     * header and account are nullable so that JSON lacking them still loads; loadAuthHeader
     * rejects such entries.
     */
    private data class KeptAuthHeader(
        val header: String?,
        val account: String?,
        val createdMs: Long,
        val expiresMs: Long,
    )

    /**
     * @param userAgent the user agent the token was obtained with; compared with exact equality
     * when the kept token is loaded
     */
    data class TvPoToken(val poToken: String, val visitorData: String, val livingRoomId: String, val expirationMs: Long, val userAgent: String?)
}
