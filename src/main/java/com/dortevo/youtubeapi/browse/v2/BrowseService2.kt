/*
 * The browse reads that the channel feed and the notification feed make; a class rather than an
 * interface, so that its subscriptions read can stay internal like its result.
 */
package com.dortevo.youtubeapi.browse.v2

import com.dortevo.mediaserviceinterfaces.data.MediaGroup
import com.dortevo.youtubeapi.common.models.gen.ItemWrapper

abstract class BrowseService2 {
    /** The channel's Videos tab, newest first; null when it can't be read. */
    abstract fun getChannelVideos(channelId: String): List<ItemWrapper?>?

    /** Every card of the channel's page, when its tabs can't be read. */
    abstract fun getChannelAsGrid(channelId: String): MediaGroup?

    abstract fun getChannelLiveStreams(channelId: String): List<ItemWrapper?>?

    /**
     * The subscriptions feed of [channelIds], read until the first of [newestVideoIds] (kept from
     * an earlier read) or its end.
     */
    internal abstract fun getSubscriptions(channelIds: Set<String>, newestVideoIds: List<String> = listOf()): ChannelSubscriptions?
}
