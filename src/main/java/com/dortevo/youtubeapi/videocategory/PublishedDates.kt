/*
 * Caches publish dates per video id: missing ids go through a replaceable lookup function, and
 * real dates are saved through CacheService as tab-separated text. All state is guarded by the
 * map's own monitor. The saved copy is read lazily on the first getKnown, isLookedUp or lookUp call. Each
 * lookUp that returns at least one real date rewrites the whole blob. NO_DATE marks an id that was
 * looked up without a result, so isLookedUp is true for it while getKnown and lookUp leave it out.
 */
package com.dortevo.youtubeapi.videocategory

import com.dortevo.sharedutils.mylogger.Log
import com.dortevo.sharedutils.prefs.GlobalPreferences
import com.dortevo.youtubeapi.app.nsigsolver.common.CacheService
import com.dortevo.youtubeapi.app.nsigsolver.common.CachedData

// Keeps the publish dates of looked up videos (LRU, bounded). Ids without a date are remembered
// in memory only; just the actual dates are stored to disk
internal object PublishedDates {
    private const val SECTION = "published-dates"
    private const val KEY = "dates"
    private const val VERSION = "1"
    private const val MAX_DATES = 5_000
    private const val NO_DATE = 0L
    private val TAG = "PublishedDates"
    /**
     * Access order is on, so reads move an entry to the tail. Once a put makes the size 5,001, the
     * least recently used entry is evicted.
     */
    private val mDateById = object : LinkedHashMap<String, Long>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>): Boolean =
            size > MAX_DATES
    }
    private var mIsRestored = false
    /**
     * resetForTesting swaps this lookup. Ids it maps to NO_DATE are cached as looked up but never
     * reported as dates.
     */
    private var mLookup: (List<String>) -> Map<String, Long> = VideoCategoryService::getPublishedDates

    fun getKnown(videoIds: Collection<String>): Map<String, Long> =
        synchronized(mDateById) {
            restoreIfNeeded()

            // Ids that are absent or hold NO_DATE are dropped, so the result can be smaller than
            // the input. Each hit also refreshes that id's position for eviction.
            videoIds.mapNotNull { videoId -> mDateById[videoId]?.takeIf { it != NO_DATE }?.let { videoId to it } }.toMap()
        }

    fun isLookedUp(videoId: String): Boolean =
        synchronized(mDateById) {
            restoreIfNeeded()
            // containsKey does not change access order. It is true for NO_DATE ids too.
            videoId in mDateById
        }

    fun lookUp(videoIds: List<String>): Map<String, Long> {
        if (videoIds.isEmpty()) {
            return emptyMap()
        }

        // Running the lookup without the lock keeps readers from waiting on it. Two concurrent
        // calls for one id may both fetch it, and the later put wins.
        val dateById = mLookup(videoIds) // called outside the lock

        synchronized(mDateById) {
            restoreIfNeeded()
            mDateById += dateById
            // Results that hold only NO_DATE are never written, so saving them would just rewrite
            // the same blob.
            if (dateById.any { (_, date) -> date != NO_DATE }) {
                save()
            }
        }

        return dateById.filterValues { it != NO_DATE }
    }

    // caller holds the lock
    private fun restoreIfNeeded() {
        if (mIsRestored) {
            return
        }

        // The flag is set before loading, so an empty or failed load is not retried on every call.
        mIsRestored = true

        // each line is "videoId<TAB>date"; malformed lines and empty dates are skipped
        load()?.lineSequence()?.forEach { line ->
            val columns = line.split('\t')
            // A missing or non-numeric second column skips the line. For example, "abc\t42" yields
            // 42, while "abc" is skipped.
            val date = columns.getOrNull(1)?.toLongOrNull() ?: return@forEach

            if (columns.size == 2 && columns[0].isNotEmpty() && date != NO_DATE) {
                mDateById[columns[0]] = date
            }
        }
    }

    private fun load(): String? {
        // Without initialized preferences, nothing is read and the map starts empty.
        if (!GlobalPreferences.isInitialized()) return null

        return try {
            // A blob saved under a different VERSION is ignored, as if nothing were stored.
            CacheService.load(SECTION, KEY)?.takeIf { it.version == VERSION }?.code
        } catch (e: Exception) {
            Log.e(TAG, "Can't load the publish dates: %s", e.message)
            null
        }
    }

    // caller holds the lock
    private fun save() {
        if (!GlobalPreferences.isInitialized()) return

        // The full map is serialized each time, at most 5,000 lines, in current access order.
        val blob = buildString {
            for ((videoId, date) in mDateById) {
                // only actual dates are stored; ids with tabs/newlines would break the format
                if (date != NO_DATE && '\t' !in videoId && '\n' !in videoId) {
                    append(videoId).append('\t').append(date).append('\n')
                }
            }
        }

        try {
            CacheService.store(
                SECTION,
                KEY,
                CachedData(blob, VERSION)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Can't store the publish dates: %s", e.message)
        }
    }

    // fully resets the in-memory state and replaces the lookup
    fun resetForTesting(lookup: (List<String>) -> Map<String, Long>) {
        synchronized(mDateById) {
            mLookup = lookup
            mDateById.clear()
            mIsRestored = false
        }
    }

    // also clears the persisted dates
    fun clearForTesting() {
        synchronized(mDateById) {
            mDateById.clear()
            mIsRestored = false
            CacheService.clear(SECTION)
        }
    }
}
