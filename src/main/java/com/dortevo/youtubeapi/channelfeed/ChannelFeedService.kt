/*
 * Builds one feed of videos and live streams from many channels. getFeed dedupes and caps the
 * channel ids, and readChannels fetches each channel in parallel through readChannel. order then
 * merges and sorts the items using three timings: relative times parsed from each item's second
 * title, exact publish dates from PublishedDates (already known dates plus a capped lookup), and
 * per-channel bounds taken from lists known to be newest first. The browse service is shared state
 * for all reads, and setBrowseService replaces it.
 */
package com.dortevo.youtubeapi.channelfeed

import com.dortevo.mediaserviceinterfaces.data.MediaGroup
import com.dortevo.mediaserviceinterfaces.data.MediaItem
import com.dortevo.sharedutils.mylogger.Log
import com.dortevo.youtubeapi.browse.v2.BrowseService2
import com.dortevo.youtubeapi.browse.v2.BrowseService2Wrapper
import com.dortevo.youtubeapi.common.models.gen.ItemWrapper
import com.dortevo.youtubeapi.service.data.YouTubeMediaGroup
import com.dortevo.youtubeapi.videocategory.PublishedDates
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.jvm.JvmStatic
import kotlin.math.min

object ChannelFeedService {
    private val TAG = "ChannelFeedService"

    private const val MAX_CHANNELS = 100
    private const val MAX_PARALLEL_CHANNELS = 8
    private const val MAX_CHANNEL_VIDEOS = 15

    // Exact dates are looked up only for a limited number of videos
    // and only for videos younger than EXACT_DATE_MAX_AGE_MS
    private const val MAX_DATE_LOOKUPS = 200
    private const val EXACT_DATE_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /**
     * Every channel read goes through this service until setBrowseService swaps it.
     */
    private var mBrowseService: BrowseService2 = BrowseService2Wrapper

    @JvmStatic
    @JvmOverloads
    fun getFeed(channelIds: List<String>, type: Int = MediaGroup.TYPE_UNDEFINED): MediaGroup? {
        // Dedupe runs before the cap, so repeated ids don't use up any of the MAX_CHANNELS slots.
        val channelIds = channelIds.distinct().take(MAX_CHANNELS)

        val channels = try {
            readChannels(channelIds).filterNotNull()
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that was cleared when the exception was thrown, so
            // callers still see the interruption.
            Thread.currentThread().interrupt()
            return null
        }
        Log.d(TAG, "Channels read: %s of %s", channels.size, channelIds.size)

        // None of the channels could be read
        if (channelIds.isNotEmpty() && channels.isEmpty()) {
            return null
        }

        val feedGroup = YouTubeMediaGroup(type)
        feedGroup.setMediaItems(order(channels, System.currentTimeMillis()))

        return feedGroup
    }

    // Reads the channels in parallel, at most MAX_PARALLEL_CHANNELS at once
    private fun readChannels(channelIds: List<String>): List<ChannelItems?> = runBlocking {
        // All async tasks start at once, but the semaphore lets only MAX_PARALLEL_CHANNELS of them
        // run readChannel at a time; awaitAll returns results in input order, with null for
        // unreadable channels.
        val throttle = Semaphore(MAX_PARALLEL_CHANNELS)
        channelIds.map { channelId ->
            async(Dispatchers.IO) {
                throttle.withPermit { readChannel(channelId) }
            }
        }.awaitAll()
    }

    internal fun readChannel(channelId: String): ChannelItems? {
        try {
            // If the videos list reads but holds no usable items, the result is an empty list and
            // not null, so the grid fallback is skipped.
            var videos = readTwice { mBrowseService.getChannelVideos(channelId) }?.let { toItems(it, channelId) }
            // Only the channel videos list is treated as newest first
            val isVideosNewestFirst = videos != null
            // Fall back to the channel grid
            if (videos == null) {
                videos = mBrowseService.getChannelAsGrid(channelId)?.mediaItems?.filterNotNull()
                    ?.filter { it.videoId != null && !it.isShorts }
            }
            val liveStreams = readTwice { mBrowseService.getChannelLiveStreams(channelId) }?.let { toItems(it, channelId) }

            if (videos == null && liveStreams == null) {
                Log.e(TAG, "Can't read the channel %s", channelId)
                return null
            }

            // Skip live streams that are already among the videos
            val existingVideoIds = HashSet((videos ?: listOf()).map { it.videoId })
            val liveStreamsOnly = (liveStreams ?: listOf()).filter { it.videoId !in existingVideoIds }

            return ChannelItems(videos ?: listOf(), liveStreamsOnly, isVideosNewestFirst)
        } catch (e: Exception) {
            Log.e(TAG, "Can't read the channel %s: %s", channelId, e.message)
            return null
        }
    }

    // Reads once more if the first read returns null
    private fun <T> readTwice(read: () -> T): T {
        // Only a null result triggers the second read; an exception goes straight to readChannel's
        // catch.
        return read() ?: read()
    }

    private fun toItems(items: List<ItemWrapper?>, channelId: String): List<MediaItem> {
        // Drop items without a video id and shorts
        val videoItems = items.mapNotNull { it?.let { ChannelFeedMediaItem(it, channelId) } }
        return videoItems.filter { it.videoId != null && !it.isShorts }
    }

    /**
     * Live items go first, then the rest by relative date, then by the computed time.
     * Each channel contributes its live items and up to MAX_CHANNEL_VIDEOS other items.
     */
    private fun order(channels: List<ChannelItems>, nowMs: Long): List<MediaItem> {
        val videos = channels.flatMap { it.videos + it.liveStreams }
        // Maps video id to the time parsed from its second title. Items with no parsable title are
        // left out, and for a repeated id the last entry wins.
        val times = videos.mapNotNull { video ->
            video.videoId?.let { videoId ->
                RelativeDate.getTimeMs(video.secondTitle, nowMs)?.let { videoId to it }
            }
        }.toMap()

        val dates = getDates(channels, times, nowMs)

        val channelTimes = getTimes(channels, dates, times, nowMs)

        // Sorts by relative time, or by channel time when there is none, and breaks ties by
        // channel time; items with neither go last. Example: A has a relative time of 5h ago and
        // no channel time, B has a channel time of 3h ago, so B sorts before A.
        val youngestFirst = compareByDescending<MediaItem> { it.videoId?.let { times[it] ?: channelTimes[it] } ?: Long.MIN_VALUE }
            .thenByDescending { it.videoId?.let { videoId -> channelTimes[videoId] } ?: Long.MIN_VALUE }
        val uploads = ArrayList<MediaItem>()
        for (channel in channels) {
            val (live, uploaded) = (channel.videos + channel.liveStreams).partition { it.isLive }
            // Live items are kept, other items are limited to the newest ones
            uploads.addAll(live + uploaded.sortedWith(youngestFirst).take(MAX_CHANNEL_VIDEOS))
        }
        // Drop duplicate videos
        val unique = uploads.distinctBy { it.videoId }
        // distinctBy keeps the first copy, which comes from the earliest channel holding the
        // video; the final sort puts live items above all others.
        return unique.sortedWith(
            // Live items first
            compareByDescending<MediaItem> { it.isLive }.then(youngestFirst)
        )
    }

    private fun getTimes(channels: List<ChannelItems>, dates: Map<String, Long>, times: Map<String, Long>, nowMs: Long): Map<String, Long> {
        val channelTimes = HashMap<String, Long>()
        for (channel in channels) {
            for ((videos, isUploadedNewestFirst) in listOf(
                channel.videos to channel.isVideosNewestFirst,
                channel.liveStreams to true
            )) {
                // In a newest-first list, an item gets no later time than the items above it
                var bound: Long? = null
                for (video in videos) {
                    val videoId = video.videoId ?: continue
                    val videoTime = getTimeMs(dates[videoId], times[videoId], nowMs)

                    if (isUploadedNewestFirst && !video.isLive && !video.isUpcoming) {
                        bound = videoTime?.let { min(it, bound ?: it) } ?: bound
                        bound?.let { channelTimes[videoId] = it }
                    } else if (videoTime != null) {
                        channelTimes[videoId] = videoTime
                    }
                }
            }
        }

        return channelTimes
    }

    /**
     * Example: the relative time is 2 days ago. An exact date 3 days ago is kept, since 3 ≤ 4; an
     * exact date 5 days ago gives way to the relative time.
     */
    private fun getTimeMs(dateMs: Long?, timeMs: Long?, nowMs: Long) =
        // Prefer the exact date unless it's more than twice as old as the relative one
        if (dateMs != null && (timeMs == null || nowMs - dateMs <= 2 * (nowMs - timeMs))) dateMs else timeMs

    private fun getDates(channels: List<ChannelItems>, times: Map<String, Long>, nowMs: Long): Map<String, Long> {
        // Each channel contributes two sections, videos and live streams, so the interleave below
        // alternates across both kinds.
        val sections = channels.flatMap { listOf(it.videos, it.liveStreams) }

        val knownDates = PublishedDates.getKnown(sections.flatten().mapNotNull { it.videoId })

        val videoIds = sections.map { section ->
            section.filter { !it.isLive }.mapNotNull { it.videoId }.filter { videoId ->
                val age = times[videoId]?.let { nowMs - it }
                // Ids that were already looked up are skipped, and so are ids whose relative age
                // reaches 30 days; ids with no known age still qualify.
                !PublishedDates.isLookedUp(videoId) && (age == null || age < EXACT_DATE_MAX_AGE_MS)
            }
        }
        // Interleave sections so that the lookup budget isn't spent on the first one
        val lookupIds = interleave(videoIds).distinct().take(MAX_DATE_LOOKUPS)
        val remoteDates = PublishedDates.lookUp(lookupIds)
        Log.d(TAG, "Publish dates: %s known, %s of %s looked up", knownDates.size, remoteDates.size, lookupIds.size)

        // For an id found in both maps, the looked-up date wins.
        return knownDates + remoteDates
    }

    /**
     * Takes one element from each list in turn; for example, [[a, b, c], [d]] gives a, d, b, c.
     */
    private fun <T> interleave(lists: List<List<T>>): List<T> {
        val result = mutableListOf<T>()
        for (i in 0 until (lists.maxOfOrNull { it.size } ?: 0)) {
            for (list in lists) {
                list.getOrNull(i)?.let { result.add(it) }
            }
        }
        return result
    }

    fun setBrowseService(browseService: BrowseService2) {
        mBrowseService = browseService
    }

    /**
     * isVideosNewestFirst tells getTimes whether the bound rule applies to videos; live streams
     * are always treated as newest first.
     */
    internal class ChannelItems(
        val videos: List<MediaItem>,
        val liveStreams: List<MediaItem>,
        val isVideosNewestFirst: Boolean
    )
}
