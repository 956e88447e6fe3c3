/*
 * Reads the service's browse pages: sections, their next pages, a channel's tabs, a playlist from a
 * given position (PlaylistCursor), the subscriptions feed down to known items (SubscriptionsCursor),
 * and the Shorts shelf of History, whose pages HistoryShortsCache keeps per profile.
 */
package com.dortevo.youtubeapi.browse.v2

import com.dortevo.mediaserviceinterfaces.data.MediaGroup
import com.dortevo.sharedutils.mylogger.Log
import com.dortevo.youtubeapi.browse.v2.gen.BrowseResult
import com.dortevo.youtubeapi.common.helpers.ApiClient
import com.dortevo.youtubeapi.common.models.gen.ItemWrapper
import com.dortevo.youtubeapi.common.models.gen.SubscribeButtonRenderer
import com.dortevo.youtubeapi.common.models.gen.getVideoId
import com.dortevo.youtubeapi.common.models.impl.mediagroup.ItemsMediaGroup
import com.dortevo.youtubeapi.common.models.impl.mediagroup.MediaGroupOptions
import com.google.gson.JsonObject

object BrowseService2Wrapper : BrowseService2() {
    private const val TAG = "BrowseService2Wrapper"
    const val HOME = "FEwhat_to_watch"
    const val SUBSCRIPTIONS = "FEsubscriptions"
    const val HISTORY = "FEhistory"
    const val PLAYLISTS = "FElibrary"
    const val CHANNELS = "FEchannels"
    const val SHORTS = "FEshorts"
    const val MEMBERSHIPS = "FEmemberships"
    const val TAB_VIDEOS = "videos"
    const val TAB_LIVE = "streams"
    private const val MAX_SUBSCRIPTION_PAGES = 10
    private const val MAX_FEED_AGE_SEC = 30L * 24 * 60 * 60
    private const val NEWEST_IDS = 10

    @JvmStatic
    @JvmOverloads
    fun browse(browseId: String, params: String? = null): BrowseResult? = request(JsonObject().apply {
        addProperty("browseId", browseId)
        params?.let { addProperty("params", it) }
    })

    @JvmStatic
    fun continueBrowse(continuation: String): BrowseResult? =
        request(JsonObject().apply { addProperty("continuation", continuation) })

    /** [params] come escaped for a url query, where they go. */
    @JvmStatic
    fun search(query: String, params: String?): BrowseResult? =
        ApiClient.post(if (params != null) "search?params=$params" else "search",
            JsonObject().apply { addProperty("query", query) }, BrowseResult::class.java)

    /** The subscribe button of a channel's page: subscribed and bell state. */
    @JvmStatic
    fun getSubscribeButton(result: BrowseResult?): SubscribeButtonRenderer? =
        result?.contents?.tvBrowseRenderer?.content?.tvSurfaceContentRenderer?.header?.channelHeaderRenderer
            ?.buttons?.firstNotNullOfOrNull { it.subscribeButtonRenderer }

    /**
     * A playlist from [index] on. The first page is read, and when [index] lies past it, its
     * continuation is moved to that position.
     */
    @JvmStatic
    fun getPlaylist(playlistId: String, index: Int): BrowseResult.Section? {
        val first = browse("VL$playlistId")?.sections?.firstOrNull() ?: return null
        val pageSize = first.items?.size ?: 0
        val continuation = first.continuation
        if (index < pageSize || pageSize == 0 || continuation == null) {
            return first
        }
        val moved = PlaylistCursor.withPosition(continuation, index, index / pageSize) ?: return first
        return continueBrowse(moved)?.sections?.firstOrNull() ?: first
    }

    override fun getChannelVideos(channelId: String): List<ItemWrapper?>? =
        browse(channelId, TAB_VIDEOS)?.sections?.firstOrNull()?.items

    override fun getChannelAsGrid(channelId: String): MediaGroup? {
        val sections = browse(channelId)?.sections ?: return null
        return ItemsMediaGroup(sections.flatMap { it.items.orEmpty() }, MediaGroupOptions.create(MediaGroup.TYPE_CHANNEL))
    }

    override fun getChannelLiveStreams(channelId: String): List<ItemWrapper?>? =
        browse(channelId, TAB_LIVE)?.sections?.firstOrNull()?.items

    override fun getSubscriptions(channelIds: Set<String>, newestVideoIds: List<String>): ChannelSubscriptions? {
        var section = browse(SUBSCRIPTIONS)?.sections?.firstOrNull() ?: return null
        val items = mutableListOf<ItemWrapper>()
        val known = newestVideoIds.toSet()
        var isKnownReached = false
        var isComplete = false
        for (page in 1..MAX_SUBSCRIPTION_PAGES) {
            val pageItems = section.items.orEmpty()
            val knownAt = pageItems.indexOfFirst { it.getVideoId() in known }
            items += if (knownAt >= 0) pageItems.subList(0, knownAt) else pageItems
            val continuation = section.continuation
            // Older than a month is as far as the feed is read.
            val time = continuation?.let { SubscriptionsCursor.getTime(it) }
            if (knownAt >= 0 || continuation == null || (time != null && time < System.currentTimeMillis() / 1000 - MAX_FEED_AGE_SEC)) {
                isKnownReached = knownAt >= 0
                isComplete = true
                break
            }
            section = continueSubscriptions(continuation, items.lastOrNull()) ?: break
        }
        return ChannelSubscriptions(items.ofChannels(channelIds), newestIds(items, newestVideoIds), isKnownReached, isComplete)
    }

    /**
     * The next subscriptions page. When it fails, it is asked once more from the time of the last
     * item read, with no video to start after.
     */
    private fun continueSubscriptions(continuation: String, last: ItemWrapper?): BrowseResult.Section? {
        try {
            return continueBrowse(continuation)?.sections?.firstOrNull()
        } catch (e: RuntimeException) {
            Log.e(TAG, "Subscriptions page failed: %s", e.message)
        }
        val seconds = last?.videoRenderer?.publishedMs?.let { it / 1000 } ?: return null
        val retry = SubscriptionsCursor.withTime(continuation, seconds) ?: return null
        return try {
            continueBrowse(retry)?.sections?.firstOrNull()
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun newestIds(items: List<ItemWrapper>, known: List<String>): List<String> =
        items.mapNotNull { it.getVideoId() }.take(NEWEST_IDS).ifEmpty { known }

    /**
     * The Shorts shelf of History. Its first page starts the kept chain; the chain is served while
     * the shelf's first page is unchanged.
     */
    @JvmStatic
    fun getHistoryShorts(section: BrowseResult.Section): HistoryShortsCache.Entry {
        val items = section.items.orEmpty()
        val pageIds = items.mapNotNull { it.getVideoId() }
        val cached = HistoryShortsCache.get()
        if (cached != null && cached.pageIds == pageIds) {
            return cached
        }
        return HistoryShortsCache.Entry(items, section.continuation, pageIds).also { HistoryShortsCache.put(it) }
    }

    /** The next page of History's shorts, without the ones the chain already holds. */
    @JvmStatic
    fun continueHistoryShorts(fromKey: String): HistoryShortsCache.Entry? {
        val section = try {
            continueBrowse(fromKey)?.sections?.firstOrNull()
        } catch (e: RuntimeException) {
            HistoryShortsCache.onNextPageFailed(fromKey)
            throw e
        } ?: return null
        val kept = HistoryShortsCache.getKeptIds(fromKey).orEmpty()
        val items = section.items.orEmpty().filter { it.getVideoId() !in kept }
        HistoryShortsCache.append(fromKey, items, section.continuation)
        return HistoryShortsCache.Entry(items, section.continuation, listOf())
    }

    private fun request(body: JsonObject): BrowseResult? = ApiClient.post("browse", body, BrowseResult::class.java)
}
