/*
 * Maps the nested response of a TV channel browse down to the channel header's buttons, each of
 * which may carry a SubscribeButtonRenderer. Every level is nullable, so a reader reaches the
 * buttons through a chain of safe calls and gets null whenever a level is absent.
 */
package com.dortevo.youtubeapi.browse.v2.gen

import com.dortevo.youtubeapi.common.models.gen.SubscribeButtonRenderer

data class ChannelBellResultTV(
    val contents: Contents?
) {
    data class Contents(
        val tvBrowseRenderer: TvBrowseRenderer?
    ) {
        data class TvBrowseRenderer(
            val content: Content?
        ) {
            data class Content(
                val tvSurfaceContentRenderer: TvSurfaceContentRenderer?
            ) {
                data class TvSurfaceContentRenderer(
                    val header: Header?
                ) {
                    data class Header(
                        val channelHeaderRenderer: ChannelHeaderRenderer?
                    ) {
                        /**
                         * The buttons list may be null, and its entries may lack a
                         * subscribeButtonRenderer, so only some entries hold a renderer to read.
                         */
                        data class ChannelHeaderRenderer(
                            val buttons: List<Button>?
                        ) {
                            data class Button(
                                val subscribeButtonRenderer: SubscribeButtonRenderer?
                            )
                        }
                    }
                }
            }
        }
    }
}
