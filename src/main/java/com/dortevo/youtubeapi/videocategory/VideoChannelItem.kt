/*
 * An immutable VideoChannel that returns its constructor values unchanged. Only the title may be
 * null.
 */
package com.dortevo.youtubeapi.videocategory

import com.dortevo.mediaserviceinterfaces.data.VideoChannel

internal data class VideoChannelItem(
    private val channelId: String,
    private val handle: String,
    private val title: String?
) : VideoChannel {
    override fun getChannelId(): String = channelId

    override fun getHandle(): String = handle

    override fun getTitle(): String? = title
}
