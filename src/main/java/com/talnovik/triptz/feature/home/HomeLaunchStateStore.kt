/*
 * Keeps the home region as a single JSON string in a private preferences file. saveSavedRegion
 * writes it and readSavedRegion decodes it.
 */
package com.talnovik.triptz.feature.home

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists the home region between launches; a missing or unreadable entry reads as null.
 */
class HomeLaunchStateStore(
    private val preferences: SharedPreferences,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Uses the application context so the store never holds on to an activity.
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(
            PreferenceFileName,
            Context.MODE_PRIVATE,
        ),
    )

    // Unknown keys in the stored JSON are ignored, and a missing fullName falls back to name. A
    // missing source or malformed text makes decoding fail, which runCatching turns into null.
    fun readSavedRegion(): HomeSavedRegion? {
        val stored = preferences.getString(KeySavedRegion, null) ?: return null
        return runCatching { json.decodeFromString<HomeSavedRegion>(stored) }.getOrNull()
    }

    // apply() updates memory at once and writes to disk in the background, replacing any earlier
    // region stored under the same key.
    fun saveSavedRegion(region: HomeSavedRegion) {
        preferences.edit()
            .putString(KeySavedRegion, json.encodeToString(region))
            .apply()
    }

    // Renaming either constant leaves earlier saved regions unread, so readSavedRegion returns
    // null after such a change.
    private companion object {
        const val PreferenceFileName = "triptz_home_launch_state"
        const val KeySavedRegion = "saved_region"
    }
}
