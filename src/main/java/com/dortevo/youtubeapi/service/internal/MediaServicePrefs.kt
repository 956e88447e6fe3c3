/*
 * Declares a preferences name constant visible only within this module, and the per-profile
 * settings kept under it.
 */
package com.dortevo.youtubeapi.service.internal

import android.content.Context
import android.content.SharedPreferences
import com.dortevo.sharedutils.prefs.GlobalPreferences
import java.util.concurrent.CopyOnWriteArrayList

internal const val PREF_NAME = "yt_service_prefs"

/**
 * Strings kept for the selected profile (account); listeners hear when the profile changes.
 */
object MediaServicePrefs {
    private const val GUEST = "guest"
    private val mListeners = CopyOnWriteArrayList<ProfileChangeListener>()
    @Volatile private var mProfileName: String? = null

    interface ProfileChangeListener {
        fun onProfileChanged()
    }

    fun addListener(listener: ProfileChangeListener) {
        mListeners.addIfAbsent(listener)
    }

    /** Sets the current profile (null = guest) and tells the listeners when it changed. */
    fun setProfileName(profileName: String?) {
        if (profileName == mProfileName) return
        mProfileName = profileName
        mListeners.forEach { it.onProfileChanged() }
    }

    fun getProfileData(key: String): String? = getPrefs()?.getString(toProfileKey(key), null)

    fun setProfileData(key: String, data: String?) {
        getPrefs()?.edit()?.putString(toProfileKey(key), data)?.apply()
    }

    private fun toProfileKey(key: String) = "${mProfileName ?: GUEST}_$key"

    private fun getPrefs(): SharedPreferences? =
        if (GlobalPreferences.isInitialized())
            GlobalPreferences.sInstance.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        else
            null
}
