/*
 * Keeps a per-profile cache of subscription feed items and merges it with each fresh request.
 * getItems takes the cache from memory or profile prefs and asks the browse service only for items
 * newer than the cached newest ids. It then puts the fresh items in front of the cached ones and
 * stores the result when the read is complete. A single background executor runs a full, uncached
 * read once the last full read falls outside a six-hour window. A profile version counter is
 * raised on every profile change, so any read that began under an older profile drops its result
 * instead of storing it.
 */
package com.dortevo.youtubeapi.notifications

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.dortevo.mediaserviceinterfaces.data.MediaGroup
import com.dortevo.youtubeapi.browse.v2.BrowseService2
import com.dortevo.youtubeapi.browse.v2.BrowseService2Wrapper
import com.dortevo.youtubeapi.browse.v2.ofChannels
import com.dortevo.youtubeapi.common.models.gen.ItemWrapper
import com.dortevo.youtubeapi.common.models.gen.getVideoId
import com.dortevo.youtubeapi.common.models.impl.mediagroup.ItemsMediaGroup
import com.dortevo.youtubeapi.common.models.impl.mediagroup.MediaGroupOptions
import com.dortevo.youtubeapi.service.internal.MediaServicePrefs
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object NotificationFeed : MediaServicePrefs.ProfileChangeListener {
    const val NOTIFICATION_FEED = "notification_feed"
    private const val FULL_READ_PERIOD_MS: Long = 6 * 60 * 60 * 1000
    private val mRefreshExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    private data class Feed(val items: List<ItemWrapper>?, val newestVideoIds: List<String>?, val channelIds: Set<String>?, val fullReadTime: Long)

    private var mRefresh: Future<*>? = null
    @Volatile private var mFeed: Feed? = null
    @Volatile private var mProfileVersion = 0
    private var mBrowseService: BrowseService2 = BrowseService2Wrapper

    init {
        MediaServicePrefs.addListener(this)
    }

    /**
     * Uses cached data (optionally).
     * Use this method if you need subscriptions list and willing to wait.<br/><br/>
     *
     * + Returns newest data (this request)<br/>
     */
    fun getItems(channelIds: Set<String>): MediaGroup? {
        val version = mProfileVersion
        // The cache is used only if it holds items and covers every requested channel, so asking
        // for a channel it lacks gives an uncached read.
        val feed = getFeed().takeIf { it?.items != null && it.channelIds?.containsAll(channelIds) ?: false }

        val itemWrappers = feed?.items.ofChannels(channelIds)
        // Passing the cached newest ids lets the service report isKnownReached once it meets items
        // that are already cached.
        val subscriptions = mBrowseService.getSubscriptions(channelIds, feed?.newestVideoIds ?: listOf())

        if (subscriptions == null) {
            return if (feed != null) {
                createGroup(itemWrappers)
            } else {
                null
            }
        }

        // Cached items are kept only when the service reached known items or stopped early; a
        // complete read that never met them replaces the cache. distinctBy keeps the first copy,
        // so a fresh item beats its cached duplicate.
        val items = if (feed != null && (subscriptions.isKnownReached || !subscriptions.isComplete)) {
            subscriptions.items + itemWrappers!!
        } else {
            subscriptions.items
        }.distinctBy { it?.getVideoId() ?: it }

        if (subscriptions.isComplete && version == mProfileVersion) {
            val now = System.currentTimeMillis()
            // Reaching known items means the read was incremental, so the earlier full-read time
            // carries over; otherwise this read counts as a full one.
            val fullReadTime = if (feed != null && subscriptions.isKnownReached) {
                feed.fullReadTime
            } else {
                now
            }
            if (items != feed?.items || subscriptions.newestVideoIds != feed?.newestVideoIds || channelIds != feed?.channelIds) {
                setFeed(version, feed, Feed(items, subscriptions.newestVideoIds, channelIds, fullReadTime))
            }
            val elapsed = now - fullReadTime
            // For example, a full read 7 h ago gives elapsed 25,200,000 ms, which is past the
            // 21,600,001 bound, so a refresh starts. A negative elapsed, from a clock set back,
            // also starts one.
            if (0 <= elapsed && elapsed < FULL_READ_PERIOD_MS + 1) {
                // periodic full read is not yet needed
            } else {
                // start a full background read
                startRefresh(channelIds)
            }
        }
        return createGroup(items)
    }

    @Synchronized
    private fun startRefresh(channelIds: Set<String>) {
        // At most one refresh runs at a time; calls made while one is pending are dropped, not
        // queued.
        if (mRefresh?.isDone == false) {
            return
        }
        mRefresh = mRefreshExecutor.submit { refresh(channelIds) }
    }

    private fun refresh(channelIds: Set<String>) {
        val version = mProfileVersion
        val subscriptions = mBrowseService.getSubscriptions(channelIds)
        if (subscriptions == null || !subscriptions.isComplete || version != mProfileVersion) {
            return
        }
        val items = subscriptions.items.distinctBy { it?.getVideoId() ?: it }
        val fullReadTime = System.currentTimeMillis()
        // A null base writes unconditionally, so this full read replaces whatever getItems stored
        // meanwhile.
        setFeed(version, null, Feed(items, subscriptions.newestVideoIds, channelIds, fullReadTime))
    }

    private fun getFeed(): Feed? {
        val feed = mFeed
        if (feed != null) {
            return feed
        }
        // Falls back to the JSON saved for the current profile; data that fails to parse counts as
        // no cache.
        val data = MediaServicePrefs.getProfileData(NOTIFICATION_FEED) ?: return null
        return try {
            Gson().fromJson(data, Feed::class.java)
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        }?.also {
            mFeed = it
        }
    }

    @Synchronized
    private fun setFeed(version: Int, base: Feed?, feed: Feed) {
        // This compares by identity: an incremental write lands only if the cache is still the
        // instance it was built from, so it cannot overwrite a refresh that finished first. A read
        // begun under an earlier profile stores nothing.
        if (version == mProfileVersion && (base == null || mFeed === base)) {
            mFeed = feed
            val data = Gson().toJson(feed)
            MediaServicePrefs.setProfileData(NOTIFICATION_FEED, data)
        }
    }

    private fun createGroup(items: List<ItemWrapper>?): MediaGroup {
        return ItemsMediaGroup(
            items,
            MediaGroupOptions.create(MediaGroup.TYPE_NOTIFICATIONS)
        )
    }

    @Synchronized
    override fun onProfileChanged() {
        // Raising the version makes reads in flight skip storing, and clearing memory makes the
        // next getFeed load the new profile's data.
        mProfileVersion++
        mFeed = null
    }

    fun setBrowseService(browseService: BrowseService2) {
        mBrowseService = browseService
    }

    fun getRefresh(): Future<*>? {
        return mRefresh
    }
}
