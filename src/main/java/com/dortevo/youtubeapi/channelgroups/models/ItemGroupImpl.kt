/*
 * A named group of channels or videos kept on the device. onSubscribe hears each change, so the
 * owner can store the group.
 */
package com.dortevo.youtubeapi.channelgroups.models

import com.dortevo.mediaserviceinterfaces.data.ItemGroup

class ItemGroupImpl(
    private val id: String? = null,
    private val title: String,
    private val iconUrl: String? = null,
    private val items: MutableList<ItemGroup.Item>,
    @Transient private val onSubscribe: (ItemGroupImpl) -> Unit,
) : ItemGroup {
    override fun getId(): String = id ?: title
    override fun getTitle(): String = title
    override fun getIconUrl(): String? = iconUrl
    override fun getItems(): List<ItemGroup.Item> = items

    fun contains(channelOrVideoId: String?): Boolean =
        items.any { it.channelId == channelOrVideoId || it.videoId == channelOrVideoId }

    fun add(item: ItemGroup.Item) {
        items.removeAll { it.channelId == item.channelId && it.videoId == item.videoId }
        items.add(item)
        onSubscribe(this)
    }

    fun remove(channelOrVideoId: String?) {
        if (items.removeAll { it.channelId == channelOrVideoId || it.videoId == channelOrVideoId }) {
            onSubscribe(this)
        }
    }
}
