/*
 * Holds one page of subscription results and narrows wrapper lists to the wrappers whose channel
 * id is in a given set.
 */
package com.dortevo.youtubeapi.browse.v2

import com.dortevo.youtubeapi.common.models.gen.ItemWrapper
import com.dortevo.youtubeapi.common.models.gen.getChannelId

internal data class ChannelSubscriptions(
    val items: List<ItemWrapper>,
    val newestVideoIds: List<String>,
    val isKnownReached: Boolean,
    val isComplete: Boolean,
)

/**
 * A null receiver acts as an empty list, and null entries are always dropped because a null id
 * never matches a set of strings.
 */
internal fun List<ItemWrapper?>?.ofChannels(channelIds: Set<String>): List<ItemWrapper> =
    (this ?: emptyList()).filter { it?.let { wrapper -> getChannelId(wrapper) } in channelIds }.filterNotNull()
