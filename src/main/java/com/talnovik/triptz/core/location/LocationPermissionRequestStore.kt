/*
 * Persists in private shared preferences whether location permission was explicitly denied, so the
 * flag survives restarts until it is cleared.
 */
package com.talnovik.triptz.core.location

import android.content.Context
import android.content.SharedPreferences

class LocationPermissionRequestStore(
    private val preferences: SharedPreferences,
) {
    /**
     * Opens the file through the application context, so any Context can be passed here.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(
            PreferenceFileName,
            Context.MODE_PRIVATE,
        ),
    )

    fun hasBeenExplicitlyDenied(): Boolean {
        return preferences.getBoolean(KeyHasBeenExplicitlyDenied, false)
    }

    fun markExplicitlyDenied() {
        preferences
            .edit()
            .putBoolean(KeyHasBeenExplicitlyDenied, true)
            .apply()
    }

    /**
     * Removing the key, rather than writing false, makes reads fall back to their false default.
     */
    fun clearDenialHistory() {
        preferences
            .edit()
            .remove(KeyHasBeenExplicitlyDenied)
            .apply()
    }

    private companion object {
        const val PreferenceFileName = "triptz_location_permission_state"
        const val KeyHasBeenExplicitlyDenied = "has_been_explicitly_denied"
    }
}
