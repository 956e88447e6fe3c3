/*
 * Converts between ItemGroup playlists and a text document. write maps groups into FileJson,
 * PlaylistJson and VideoJson records and pretty-prints them with Gson. read trims the text and
 * sends it to readJson or readLinks. Both readers end in createPlaylist, which drops repeated
 * video ids. The only shared state is the Gson instance and the regexes, so calls need no order.
 */
package com.dortevo.youtubeapi.playlistgroups

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.dortevo.mediaserviceinterfaces.data.ItemGroup
import com.dortevo.youtubeapi.channelgroups.models.ItemGroupImpl
import com.dortevo.youtubeapi.channelgroups.models.ItemImpl
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic

/**
 * Every document gets this from write, but the readers never check it; only a leading brace
 * selects the JSON path.
 */
private const val FORMAT = "electriceel-playlists"
private const val VERSION = 1
/**
 * Byte limit that read(File) checks before it loads the whole file into memory.
 */
private const val MAX_FILE_BYTES = 20971520L
internal val VIDEO_ID = Regex("^[A-Za-z0-9_-]{11}$")
/**
 * Captures the 11 characters after v=, youtu.be/, /shorts/, /live/ or /embed/. The lookahead
 * rejects a longer run, so a 12-character token there gives no match.
 */
internal val VIDEO_ID_IN_LINK = Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/live/|/embed/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])")

/**
 * Read and write the playlists-file format.
 *
 * Two shapes are accepted on read: the versioned JSON this class writes, and a plain list of
 * YouTube links/ids (one per line). This object only converts between the format and [ItemGroup]s.
 */
object PlaylistFile {
    // HTML escaping is off, so characters such as < and & in titles are written literally rather
    // than as unicode escapes.
    private val mGson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    /** The top-level object of a versioned playlists file. */
    private data class FileJson(
        val format: String?,
        val version: Int?,
        val playlists: List<PlaylistJson>?
    )

    /** One playlist of the file, as written. */
    private data class PlaylistJson(
        val title: String?,
        val videos: List<VideoJson>?
    )

    /** One video of a playlist; every field but [videoId] is optional on read. */
    private data class VideoJson(
        val videoId: String?,
        val title: String?,
        val channelId: String?,
        val subtitle: String?,
        val badge: String?,
        val thumbnail: String?
    )

    /**
     * Serialize playlists into a versioned playlists-file document (the text of the `.json`
     * file). Each video keeps its videoId, title, channelId, subtitle, badge and icon url.
     */
    @JvmStatic
    fun write(playlists: List<ItemGroup>): String {
        val root = FileJson(
            format = FORMAT,
            version = VERSION,
            playlists = playlists.map { playlist ->
                PlaylistJson(
                    title = playlist.title,
                    videos = playlist.items.map { item ->
                        VideoJson(
                            videoId = item.videoId,
                            title = item.title,
                            channelId = item.channelId,
                            subtitle = item.subtitle?.toString(),
                            badge = item.badge,
                            thumbnail = item.iconUrl
                        )
                    }
                )
            }
        )
        return mGson.toJson(root)
    }

    /**
     * Read a playlists file. Accepts the format this class writes (a `.json` document) or a plain
     * list of YouTube links/ids, one per line.
     *
     * The file name becomes the title of a plain-list playlist; JSON playlists without a title are
     * skipped. An unparseable document reads as an empty list rather than an error. Throws when
     * the file is too big to be a playlists file (see [MAX_FILE_BYTES]) or cannot be read.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun read(file: File): List<ItemGroup> {
        if (file.length() > MAX_FILE_BYTES) {
            throw IllegalStateException("Too big for a playlists file: ${file.name}")
        }
        // The name without its extension titles a plain-list playlist, so links.txt yields a
        // playlist called links.
        return read(file.readText(), file.nameWithoutExtension)
    }

    @JvmStatic
    fun read(content: String, name: String): List<ItemGroup> {
        // Removes a leading byte order mark and surrounding whitespace, so a BOM-prefixed or
        // indented document still starts with its brace.
        val text = content.removePrefix("\uFEFF").trim()
        return if (text.startsWith("{")) readJson(text) else readLinks(text, name)
    }

    private fun readJson(text: String): List<ItemGroup> {
        // An unparseable document reaches the fallback rather than throwing.
        val file = try {
            // Gson can leave any field or list element null, which is why every access below is
            // null-safe.
            mGson.fromJson(text, FileJson::class.java)
        } catch (e: JsonParseException) {
            null
        }

        return file?.playlists?.mapNotNull { playlist ->
            val title = playlist?.title?.trim()?.takeIf { it.isNotEmpty() } ?: run { return@mapNotNull null }

            val items = playlist.videos.orEmpty().mapNotNull { video ->
                val videoId = video?.videoId?.takeIf { VIDEO_ID.matches(it) } ?: return@mapNotNull null

                ItemImpl(
                    channelId = video.channelId,
                    title = video.title,
                    iconUrl = video.thumbnail,
                    videoId = videoId,
                    subtitle = video.subtitle,
                    badge = video.badge
                )
            }

            createPlaylist(title, items)
        } ?: emptyList()
    }

    private fun readLinks(text: String, name: String): List<ItemGroup> {
        val ids = text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line ->
                // A bare id reads as-is; a link has its id pulled out. Lines that carry no
                // video are dropped quietly.
                when {
                    VIDEO_ID.matches(line) -> line
                    else -> VIDEO_ID_IN_LINK.find(line)?.groupValues?.get(1)
                }
            }
            .toList()

        // With no usable id, the result is an empty list rather than a playlist with no videos.
        if (ids.isEmpty()) return emptyList()

        val items = ids.map { videoId -> ItemImpl(videoId = videoId) }
        return listOf(createPlaylist(name, items))
    }

    private fun createPlaylist(title: String, items: List<ItemGroup.Item>): ItemGroup {
        // distinctBy keeps the first occurrence of each videoId and preserves order.
        val unique = items.distinctBy { it.videoId }.toMutableList()

        return ItemGroupImpl(
            title = title,
            items = unique,
            onSubscribe = { }
        )
    }
}
