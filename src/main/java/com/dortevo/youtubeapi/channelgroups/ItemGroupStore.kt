/*
 * Item groups of the selected profile, kept as JSON in one MediaServicePrefs profile entry and
 * read again after a profile change.
 */
package com.dortevo.youtubeapi.channelgroups

import com.dortevo.mediaserviceinterfaces.data.ItemGroup
import com.dortevo.youtubeapi.channelgroups.models.ItemGroupImpl
import com.dortevo.youtubeapi.channelgroups.models.ItemImpl
import com.dortevo.youtubeapi.service.internal.MediaServicePrefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ItemGroupStore(private val key: String) : MediaServicePrefs.ProfileChangeListener {
    private val mGson = Gson()
    private var mGroups: MutableList<ItemGroupImpl>? = null

    private data class Stored(val id: String?, val title: String?, val iconUrl: String?, val items: List<ItemImpl>?)

    init {
        MediaServicePrefs.addListener(this)
    }

    @Synchronized
    fun getGroups(): List<ItemGroupImpl> = groups().toList()

    @Synchronized
    fun findGroupById(id: String?): ItemGroupImpl? = groups().firstOrNull { it.id == id }

    @Synchronized
    fun findGroupByTitle(title: String?): ItemGroupImpl? = groups().firstOrNull { it.title == title }

    /** The group with that id, made and kept when missing. */
    @Synchronized
    fun getOrCreate(id: String?, title: String): ItemGroupImpl =
        (if (id != null) findGroupById(id) else findGroupByTitle(title))
            ?: ItemGroupImpl(id = id, title = title, items = mutableListOf(), onSubscribe = { save() }).also {
                groups().add(it)
                save()
            }

    @Synchronized
    fun remove(group: ItemGroup) {
        if (groups().removeAll { it.id == group.id }) save()
    }

    override fun onProfileChanged() {
        synchronized(this) { mGroups = null }
    }

    private fun groups(): MutableList<ItemGroupImpl> = mGroups ?: load().also { mGroups = it }

    private fun load(): MutableList<ItemGroupImpl> {
        val json = MediaServicePrefs.getProfileData(key) ?: return mutableListOf()
        val stored: List<Stored?> = try {
            mGson.fromJson(json, object : TypeToken<List<Stored?>>() {}.type) ?: listOf()
        } catch (e: RuntimeException) {
            listOf()
        }
        return stored.filterNotNull().filter { it.title != null }.map {
            ItemGroupImpl(it.id, it.title!!, it.iconUrl, it.items.orEmpty().toMutableList<ItemGroup.Item>(), onSubscribe = { save() })
        }.toMutableList()
    }

    @Synchronized
    private fun save() {
        val stored = groups().map { group ->
            Stored(group.id, group.title, group.iconUrl, group.items.map {
                it as? ItemImpl ?: ItemImpl(it.channelId, it.title, it.iconUrl, it.videoId, it.subtitle?.toString(), it.badge)
            })
        }
        MediaServicePrefs.setProfileData(key, mGson.toJson(stored))
    }
}
