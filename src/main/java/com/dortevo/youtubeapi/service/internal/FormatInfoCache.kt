/*
 * Keeps at most one player response for the video being played and one prefetched response for
 * another video, matched by videoId. A writer snapshots clears before its fetch and passes it to
 * put, so a clear() made meanwhile wins. prefetch borrows the current slot: its fetch fills the
 * current slot, then that response moves to the prefetched slot and the earlier current response
 * comes back. A put made while a prefetch fetch runs therefore ends up in the prefetched slot when
 * its videoId matches, not in the current one.
 */
package com.dortevo.youtubeapi.service.internal

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo

/**
 * A single-slot cache for the player JSON, with an optional one-deep prefetched slot for the
 * next-likely video.
 *
 * A slot is only handed out when its videoId matches the requested one. A generation counter,
 * bumped by clear(), makes writes that began before a clear() no-ops, so a stale fetch can never
 * repopulate a cleared cache.
 *
 * All slot access goes through one lock ([synchronized]); the fetch passed to [prefetch] runs
 * outside of it.
 */
internal class FormatInfoCache {
    /**
     * Read through get(), written by put() and prefetch(), and filled by takePrefetched() on a
     * hit.
     */
    private var mCached: MediaItemFormatInfo? = null
    private var mPrefetched: MediaItemFormatInfo? = null
    // incremented on clear(); writers capture it to reject completions that outlived a clear()
    private var mClears: Int = 0

    /** The current slot, if it is valid and matches videoId. Null otherwise. */
    fun get(videoId: String?): MediaItemFormatInfo? = synchronized(this) {
        mCached?.takeIf { it.isUsableFor(videoId) }
    }

    /** Current generation; a writer snapshots it and passes it to [put]. */
    val clears: Int get() = synchronized(this) { mClears }

    /**
     * Stores [formatInfo] into the current slot. An unplayable response empties the slot instead.
     * Pass a [clears] snapshot to make the write a no-op if clear() ran in between; omit it to
     * store unconditionally. Never touches the prefetched slot.
     */
    fun put(formatInfo: MediaItemFormatInfo?, clears: Int? = null) {
        // A null or unplayable response empties the slot rather than leaving an older response in
        // place.
        val valid = formatInfo?.takeIf { !it.isUnplayable }
        synchronized(this) {
            // Example: a writer snapshots clears = 3 and clear() raises it to 4, so put(info, 3)
            // is dropped, while put(info) with no snapshot still writes.
            if (clears == null || clears == mClears) {
                mCached = valid
            }
        }
    }

    /** True if the current slot or the prefetched slot holds a usable response for [videoId]. */
    operator fun contains(videoId: String?): Boolean =
        get(videoId) != null || synchronized(this) {
            mPrefetched?.takeIf { it.isUsableFor(videoId) }
        } != null

    /**
     * Promotes the prefetched slot to current when it is usable for [videoId]. Returns the
     * promoted info (or null) and empties the prefetched slot on hit. On miss neither slot is
     * touched.
     */
    fun takePrefetched(videoId: String?): MediaItemFormatInfo? {
        // Usability is checked outside the lock, so the second locked block must confirm that this
        // same instance is still stored.
        val prefetched = synchronized(this) { mPrefetched }?.takeIf { it.isUsableFor(videoId) } ?: return null

        return synchronized(this) {
            // the slot may have been replaced or cleared since it was read
            if (mPrefetched === prefetched) {
                mPrefetched = null
                // Promotion replaces whatever is current, even a usable response for another
                // video.
                mCached = prefetched
                prefetched
            } else {
                null
            }
        }
    }

    /**
     * Runs [fetch], which is expected to fill the current slot, then moves that response into the
     * prefetched slot and restores the previous current slot. The response is only kept when its
     * embedded videoId equals [videoId] and no [clear] ran during the fetch.
     */
    fun prefetch(videoId: String, fetch: () -> Unit) {
        val (cached, clears) = synchronized(this) {
            // Any older prefetched response is dropped first, so only the latest prefetch is ever
            // kept.
            Pair(mCached, mClears).also { mPrefetched = null }
        }

        try {
            fetch()
        } catch (e: Throwable) {
            // On failure the borrowed current slot is restored and the exception is rethrown to
            // the caller.
            synchronized(this) {
                mPrefetched = null
                if (mClears == clears) {
                    mCached = cached
                } else {
                    // cleared during the fetch: don't repopulate a cleared slot
                    mCached = null
                }
            }
            throw e
        }

        synchronized(this) {
            if (mClears == clears) {
                // keep only a response for the video we asked for
                mPrefetched = mCached?.takeIf { it.videoId == videoId }
                // Puts back the current slot saved before the fetch, so a successful prefetch
                // leaves the current slot as it was.
                mCached = cached
            } else {
                // cleared during the fetch: don't repopulate a cleared slot
                mPrefetched = null
                mCached = null
            }
        }
    }

    /** Drops both slots and bumps the generation. */
    @Synchronized
    fun clear() {
        mCached = null
        mPrefetched = null
        // Every snapshot taken before this call now differs, so pending put or prefetch writes are
        // discarded.
        mClears++
    }

    /**
     * A null id never matches, and isCacheActual is checked on every read, so a stored entry can
     * expire in place without being removed.
     */
    private fun MediaItemFormatInfo.isUsableFor(videoId: String?) =
        videoId != null && this.videoId == videoId && isCacheActual

}
