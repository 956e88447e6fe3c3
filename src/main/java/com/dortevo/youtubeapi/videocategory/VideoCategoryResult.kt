/*
 * Nested data classes that hold a video's category and its publish and upload dates as strings,
 * plus live and upcoming flags. Any level may be null.
 */
package com.dortevo.youtubeapi.videocategory

internal data class VideoCategoryResult(val microformat: Microformat?, val videoDetails: VideoDetails? = null) {
    internal data class Microformat(val playerMicroformatRenderer: PlayerMicroformatRenderer?)
    internal data class PlayerMicroformatRenderer(val category: String?, val publishDate: String?, val uploadDate: String?, val liveBroadcastDetails: LiveBroadcastDetails? = null)
    internal data class VideoDetails(val isLiveContent: Boolean?, val isUpcoming: Boolean?)
    internal data class LiveBroadcastDetails(val isLiveNow: Boolean?)
}
