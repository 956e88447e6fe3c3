/*
 * Reads what the player response's microformat tells about videos: their publish dates and
 * whether they were streamed.
 */
package com.dortevo.youtubeapi.videocategory

import com.dortevo.youtubeapi.common.helpers.ApiClient
import com.dortevo.youtubeapi.service.data.YouTubeMediaItemFormatInfo
import com.google.gson.JsonObject

object VideoCategoryService {
    /** Publish dates in epoch ms; a video without one maps to 0, so that it counts as looked up. */
    @JvmStatic
    fun getPublishedDates(videoIds: List<String>): Map<String, Long> = videoIds.mapNotNull { videoId ->
        val result = getResult(videoId) ?: return@mapNotNull null
        val renderer = result.microformat?.playerMicroformatRenderer
        videoId to YouTubeMediaItemFormatInfo.parseDate(renderer?.publishDate ?: renderer?.uploadDate)
    }.toMap()

    /** For each video that could be read: true when it is a past live stream. */
    @JvmStatic
    fun getStreamed(videoIds: List<String>): Map<String, Boolean> = videoIds.mapNotNull { videoId ->
        val result = getResult(videoId) ?: return@mapNotNull null
        val isLiveNow = result.microformat?.playerMicroformatRenderer?.liveBroadcastDetails?.isLiveNow == true
        videoId to (result.videoDetails?.isLiveContent == true && !isLiveNow && result.videoDetails?.isUpcoming != true)
    }.toMap()

    private fun getResult(videoId: String): VideoCategoryResult? = try {
        ApiClient.post("player", JsonObject().apply { addProperty("videoId", videoId) }, VideoCategoryResult::class.java)
    } catch (e: RuntimeException) {
        null
    }
}
