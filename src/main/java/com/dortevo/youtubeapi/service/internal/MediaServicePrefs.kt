/*
 * Declares a preferences name constant visible only within this module.
 */
package com.dortevo.youtubeapi.service.internal

internal const val PREF_NAME = "yt_service_prefs"
