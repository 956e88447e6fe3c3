/*
 * Playlists kept on the device (playlist groups) of the selected profile.
 */
package com.dortevo.youtubeapi.playlistgroups

import com.dortevo.mediaserviceinterfaces.data.ItemGroup
import com.dortevo.youtubeapi.channelgroups.ItemGroupStore

object PlaylistGroupServiceImpl {
    const val PLAYLIST_GROUP_DATA = "playlist_group_data"
    private val mStore = ItemGroupStore(PLAYLIST_GROUP_DATA)

    @JvmStatic
    fun getPlaylistGroups(): List<ItemGroup> = mStore.getGroups()

    @JvmStatic
    fun findPlaylistGroupById(groupId: String?): ItemGroup? = mStore.findGroupById(groupId)

    /** Adds the items to the group of that title, made when missing. */
    @JvmStatic
    fun addItems(title: String, items: List<ItemGroup.Item>): ItemGroup =
        mStore.getOrCreate(null, title).also { group -> items.forEach { group.add(it) } }
}
