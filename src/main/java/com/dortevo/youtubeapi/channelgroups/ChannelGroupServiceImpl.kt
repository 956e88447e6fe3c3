/*
 * The user's channel groups, kept on the device per profile. The "Subscriptions" group follows
 * every subscribe and unsubscribe made in the app.
 */
package com.dortevo.youtubeapi.channelgroups

import com.dortevo.mediaserviceinterfaces.data.ItemGroup
import com.dortevo.youtubeapi.channelgroups.models.ItemImpl

object ChannelGroupServiceImpl {
    const val CHANNEL_GROUP_DATA = "channel_group_data"
    const val SUBSCRIPTIONS_GROUP_ID = "subscriptions"
    private const val SUBSCRIPTIONS_TITLE = "Subscriptions"
    private val mStore = ItemGroupStore(CHANNEL_GROUP_DATA)

    @JvmStatic
    fun getChannelGroups(): List<ItemGroup> = mStore.getGroups()

    @JvmStatic
    fun findChannelGroupById(groupId: String?): ItemGroup? = mStore.findGroupById(groupId)

    @JvmStatic
    fun subscribe(subscribe: Boolean, channelId: String?, title: String?, iconUrl: String?) {
        channelId ?: return
        val group = mStore.getOrCreate(SUBSCRIPTIONS_GROUP_ID, SUBSCRIPTIONS_TITLE)
        if (subscribe) {
            group.add(ItemImpl(channelId = channelId, title = title, iconUrl = iconUrl))
        } else {
            group.remove(channelId)
        }
    }
}
