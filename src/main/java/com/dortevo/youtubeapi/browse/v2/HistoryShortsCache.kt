/*
 * Keeps one chain of History shorts pages for the selected account, in memory and as JSON in
 * CacheService tagged with the profile name. get() reloads from storage whenever the selected
 * profile differs from the one last seen, and the other methods go through get() or put(), so they
 * act on the current account's entry. append and getKeptIds accept only a page key equal to the
 * cached nextKey, which keeps the chain contiguous. All public methods share one lock, and since
 * JVM monitors are reentrant they can call each other inside it.
 */
package com.dortevo.youtubeapi.browse.v2

import com.google.gson.Gson
import com.dortevo.sharedutils.mylogger.Log
import com.dortevo.sharedutils.prefs.GlobalPreferences
import com.dortevo.youtubeapi.app.nsigsolver.common.CacheService
import com.dortevo.youtubeapi.app.nsigsolver.common.CachedData
import com.dortevo.youtubeapi.common.models.gen.ItemWrapper
import com.dortevo.youtubeapi.common.models.gen.getFeedbackToken
import com.dortevo.youtubeapi.common.models.gen.getFeedbackToken2
import com.dortevo.youtubeapi.common.models.gen.videoId
import com.dortevo.youtubeapi.service.YouTubeSignInService
import kotlin.jvm.JvmStatic

/**
 * Shorts of the History feed, kept per profile in memory and in the [CacheService] so they survive
 * app restarts.
 */
object HistoryShortsCache {
    private const val SECTION = "history-shorts"
    private const val KEY = "shorts"
    const val MAX_SHORTS = 200

    private val TAG = HistoryShortsCache::class.java.simpleName
    private val lock = Any()
    /**
     * Profile that the in-memory entry belongs to; it stays null until a get, put or clear runs
     * with an account selected.
     */
    private var profile: String? = null
    private var entry: Entry? = null

    data class Entry(
        val shorts: List<ItemWrapper>,
        val nextKey: String?,
        val pageIds: List<String>,
    )

    /**
     * Returns null with no selected account. A switch to a profile with nothing stored also
     * returns null.
     */
    fun get(): Entry? = synchronized(lock) {
        val current = getProfile() ?: return null

        if (profile != current) {
            // Another account signed in, update the key
            entry = load(current)
            profile = current
        }

        return entry
    }

    /**
     * Memory and storage are both overwritten; a storage failure is only logged, so the in-memory
     * entry still changes.
     */
    fun put(newEntry: Entry): Unit = synchronized(lock) {
        val current = getProfile() ?: return

        entry = newEntry
        profile = current
        store(current, newEntry)
    }

    /**
     * Continue the chain only if this page starts at the cached next key ([fromKey] == [Entry.nextKey])
     * and the cache holds fewer than [MAX_SHORTS] shorts. Otherwise the append is rejected.
     */
    fun append(fromKey: String?, shorts: List<ItemWrapper>, nextKey: String?): Unit = synchronized(lock) {
        val cached = get() ?: return

        // The size is checked before adding, so a cache of 190 accepts a 20-item page and reaches
        // 210; only the next append is refused.
        if (fromKey == null || fromKey != cached.nextKey || cached.shorts.size >= MAX_SHORTS) {
            return
        }

        // Items are appended without removing duplicates, and nextKey moves on to the following
        // page's key.
        put(cached.copy(shorts = cached.shorts + shorts, nextKey = nextKey))
    }

    /**
     * Ids of the cached shorts when [fromKey] continues the cached chain. Null when [fromKey] is not
     * the current tail or the cache is empty.
     */
    fun getKeptIds(fromKey: String?): Set<String>? = synchronized(lock) {
        val cached = get() ?: return null

        if (fromKey == null || fromKey != cached.nextKey) {
            return null
        }

        // Null elements and shorts without a video id are skipped.
        cached.shorts.mapNotNullTo(mutableSetOf()) { it?.videoId }
    }

    /**
     * A "load more" failed instead of returning a short page. The chain can't be extended anymore,
     * so clear everything. A [fromKey] that isn't the cached tail leaves the cache alone.
     */
    fun onNextPageFailed(fromKey: String?) = synchronized(lock) {
        // A null key never matches, even when the cached nextKey is null.
        if (fromKey != null && fromKey == get()?.nextKey) {
            clear()
        }
    }

    @JvmStatic
    fun remove(feedbackToken: String?): Unit = synchronized(lock) {
        val current = get() ?: return
        if (feedbackToken == null) return
        // Drops every short whose either feedback token matches; null elements are kept.
        val filtered = current.shorts.filterNot {
            it != null &&
                    (it.getFeedbackToken() == feedbackToken || it.getFeedbackToken2() == feedbackToken)
        }
        // Writes only when something was removed.
        if (filtered.size != current.shorts.size) {
            put(current.copy(shorts = filtered))
        }
    }

    @JvmStatic
    fun clear(): Unit = synchronized(lock) {
        val current = getProfile() ?: return

        entry = null
        // Marking the profile as current makes the next get() return null at once instead of
        // reading storage again.
        profile = current

        try {
            CacheService.clear(SECTION)
        } catch (ignored: Exception) {
            Log.e(TAG, "Can't clear the shorts of History: %s", ignored.message)
        }
    }

    private fun getProfile(): String? =
        if (GlobalPreferences.isInitialized())
            YouTubeSignInService.instance().selectedAccount?.profileName
        else
            null

    private fun load(profile: String): Entry? {
        try {
            val cached = CacheService.load(SECTION, KEY)

            // All profiles share one key, and the version field holds the owning profile, so data
            // saved for another account counts as absent.
            if (cached == null || cached.version != profile) {
                return null
            }

            // Missing shorts or pageIds invalidate the whole entry, while a null nextKey is kept
            // as the end of the chain.
            val stored = Gson().fromJson(cached.code, Stored::class.java) ?: return null
            return Entry(
                shorts = stored.shorts ?: return null,
                nextKey = stored.nextKey,
                pageIds = stored.pageIds?.filterNotNull() ?: return null,
            )
        } catch (ignored: Exception) {
            Log.e(TAG, "Can't load the shorts of History: %s", ignored.message)
        }

        return null
    }

    private fun store(profile: String, entry: Entry) {
        try {
            val data = Gson().toJson(Stored(entry.shorts, entry.nextKey, entry.pageIds))
            CacheService.store(SECTION, KEY, CachedData(data, profile))
        } catch (ignored: Exception) {
            Log.e(TAG, "Can't store the shorts of History: %s", ignored.message)
        }
    }

    // Nullable shape for Gson, which may leave any field null; load() checks the fields by hand.
    private class Stored(
        val shorts: List<ItemWrapper>?,
        val nextKey: String?,
        val pageIds: List<String?>?,
    )
}
