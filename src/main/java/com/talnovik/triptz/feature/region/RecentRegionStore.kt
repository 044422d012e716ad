/*
 * Keeps a short most-recent-first list of chosen regions as one JSON string in a private
 * SharedPreferences file. saveSelectedRegion reads the current list through readRecentRegions,
 * puts the new choice in front and writes the trimmed result back under the same key. Stored
 * entries are RecentAdministrativeRegionOption records that are converted to
 * OpenAdministrativeRegionOption on read.
 */
package com.talnovik.triptz.feature.region

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class RecentRegionStore(
    private val preferences: SharedPreferences,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(
            PreferenceFileName,
            Context.MODE_PRIVATE
        )
    )

    fun readRecentRegions(): List<OpenAdministrativeRegionOption> {
        // With no stored value there is no history yet, so an empty list is returned without
        // decoding.
        val stored = preferences.getString(KeyRecentRegions, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString<List<RecentAdministrativeRegionOption>>(stored)
                .map { it.toOpenOption() }
        }.getOrElse {
            // Retry with an explicit list serializer; unreadable data yields an empty list.
            runCatching {
                json.decodeFromString(ListSerializer(RecentAdministrativeRegionOption.serializer()), stored)
                    .map { it.toOpenOption() }
            }.getOrDefault(emptyList())
        }
    }

    fun saveSelectedRegion(option: OpenAdministrativeRegionOption) {
        // Putting the new option first makes distinctBy keep it over an older entry with the same
        // code. Example: with six stored entries and a new code, the new one leads and the oldest
        // is cut to stay at six.
        val records = (listOf(option) + readRecentRegions())
            .distinctBy { it.code }
            .take(MaxRecentRegions)
            .map { it.toRecentOption() }
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // read already sees the new list.
        preferences.edit()
            .putString(KeyRecentRegions, json.encodeToString(records))
            .apply()
    }

    private companion object {
        const val PreferenceFileName = "triptz_recent_regions"
        const val KeyRecentRegions = "recent_regions"
        const val MaxRecentRegions = 6
    }
}
