/*
 * Gson models of a browse, search or continuation response: an optional channel header, the
 * sections (shelves) with their items and next-page tokens, and the TV header with the channel's
 * subscribe button.
 */
package com.dortevo.youtubeapi.browse.v2.gen

import com.dortevo.googlecommon.common.models.V2.TextItem
import com.dortevo.googlecommon.common.models.items.Thumbnail
import com.dortevo.youtubeapi.common.models.gen.ItemWrapper

data class BrowseResult(
    val header: Header?,
    val sections: List<Section>?,
    val contents: ChannelBellResultTV.Contents?,
) {
    data class Header(
        val title: TextItem?,
        val channelId: String?,
        val handle: String?,
        val subscriberCountText: TextItem?,
        val thumbnails: List<Thumbnail>?,
    )

    data class Section(
        val title: TextItem?,
        val kind: Int?,
        val browseId: String?,
        val params: String?,
        val items: List<ItemWrapper>?,
        val continuation: String?,
    )
}
