/*
 * One channel or video of an item group, as kept on the device.
 */
package com.dortevo.youtubeapi.channelgroups.models

import com.dortevo.mediaserviceinterfaces.data.ItemGroup

data class ItemImpl(
    private val channelId: String? = null,
    private val title: String? = null,
    private val iconUrl: String? = null,
    private val videoId: String? = null,
    private val subtitle: String? = null,
    private val badge: String? = null,
) : ItemGroup.Item {
    override fun getChannelId(): String? = channelId
    override fun getTitle(): String? = title
    override fun getIconUrl(): String? = iconUrl
    override fun getVideoId(): String? = videoId
    override fun getSubtitle(): CharSequence? = subtitle
    override fun getBadge(): String? = badge
}
