/*
 * Sorts playlists in two stages: the Watch Later and Liked predicates pick a class, then a locale
 * Collator orders titles within each class.
 */
package com.dortevo.youtubeapi.playlist

import com.dortevo.mediaserviceinterfaces.data.MediaItem
import java.text.Collator
import kotlin.jvm.JvmStatic

/**
 * Orders playlists: Watch Later first, then Liked, then the rest by title in the locale's
 * collation order.
 */
object PlaylistOrder {
    @JvmStatic
    fun <T> sort(
        playlists: List<T>,
        getTitle: (T) -> String?,
        isWatchLater: (T) -> Boolean,
        isLiked: (T) -> Boolean
    ): List<T> {
        val collator = Collator.getInstance()
        // Booleans sort false before true, so negating each predicate ranks matches first; for
        // example, [apple, Music (liked), WL] becomes WL, Music, apple.
        val firstClass = compareBy<T> { !isWatchLater(it) }.thenBy { !isLiked(it) }

        return playlists.sortedWith { a, b ->
            val cmp = firstClass.compare(a, b)
            if (cmp != 0) return@sortedWith cmp

            // A null title compares as an empty string.
            collator.compare(getTitle(a) ?: "", getTitle(b) ?: "")
        }
    }

    @JvmStatic
    fun sort(playlists: List<MediaItem>): List<MediaItem> {
        return sort(
            playlists = playlists,
            getTitle = { it.title },
            isWatchLater = { it.channelId == "VLWL" },
            isLiked = { it.channelId?.startsWith("VLLL") == true }
        )
    }
}
