/*
 * Gson models of one item of a browse, search or next response: a video, a channel or a playlist
 * renderer. Every field may be missing, so all are nullable.
 */
package com.dortevo.youtubeapi.common.models.gen

import com.dortevo.googlecommon.common.models.V2.TextItem
import com.dortevo.googlecommon.common.models.items.Thumbnail
import com.dortevo.mediaserviceinterfaces.data.ItemGroup

data class ItemWrapper(
    val videoRenderer: VideoRenderer? = null,
    val channelRenderer: ChannelRenderer? = null,
    val playlistRenderer: PlaylistRenderer? = null,
)

data class VideoRenderer(
    val videoId: String?,
    val title: TextItem?,
    val channelId: String?,
    val ownerText: TextItem?,
    val publishedTimeText: TextItem?,
    val viewCountText: TextItem?,
    val lengthText: TextItem?,
    val thumbnails: List<Thumbnail>?,
    val badges: List<String>?,
    val isLive: Boolean?,
    val isUpcoming: Boolean?,
    val isShorts: Boolean?,
    val percentWatched: Int?,
    val publishedMs: Long?,
    val playlistId: String?,
    val playlistIndex: Int?,
    val feedbackToken: String?,
    val feedbackToken2: String?,
)

data class ChannelRenderer(
    val channelId: String?,
    val title: TextItem?,
    val handle: String?,
    val subscriberCountText: TextItem?,
    val thumbnails: List<Thumbnail>?,
    val hasNewContent: Boolean?,
    val subscribeButton: SubscribeButtonRenderer?,
)

data class PlaylistRenderer(
    val playlistId: String?,
    val title: TextItem?,
    val channelId: String?,
    val ownerText: TextItem?,
    val videoCountText: TextItem?,
    val thumbnails: List<Thumbnail>?,
)

data class SubscribeButtonRenderer(
    val channelId: String?,
    val subscribed: Boolean?,
    val notificationsEnabled: Boolean?,
    val subscriberCountText: TextItem?,
)

/** The channel of a video or playlist, or the channel itself. */
fun getChannelId(wrapper: ItemWrapper): String? =
    wrapper.videoRenderer?.channelId ?: wrapper.channelRenderer?.channelId ?: wrapper.playlistRenderer?.channelId

fun ItemWrapper.getVideoId(): String? = videoRenderer?.videoId

fun ItemWrapper.getFeedbackToken(): String? = videoRenderer?.feedbackToken

fun ItemWrapper.getFeedbackToken2(): String? = videoRenderer?.feedbackToken2

/** The same as [getVideoId], as a property; its JVM name keeps it apart from that function. */
val ItemWrapper.videoId: String?
    @JvmName("videoIdOf") get() = videoRenderer?.videoId

/** A video card of an item kept on the device. */
fun toVideoItem(item: ItemGroup.Item): ItemWrapper = ItemWrapper(videoRenderer = VideoRenderer(
    item.videoId, TextItem(item.title), item.channelId, item.subtitle?.let { TextItem(it.toString()) }, null, null,
    item.badge?.let { TextItem(it) }, item.iconUrl?.let { listOf(Thumbnail(it, 480, 360)) }, null, null, null, null,
    null, null, null, null, null, null,
))

/** A playlist card of a group kept on the device. */
fun toPlaylistItem(group: ItemGroup): ItemWrapper = ItemWrapper(playlistRenderer = PlaylistRenderer(
    group.id, TextItem(group.title), null, null, TextItem("${group.items.size} videos"),
    (group.iconUrl ?: group.items.firstOrNull()?.iconUrl)?.let { listOf(Thumbnail(it, 480, 360)) },
))
