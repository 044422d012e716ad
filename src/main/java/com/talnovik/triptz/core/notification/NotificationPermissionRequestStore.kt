/*
 * Keeps a single boolean flag in a private preferences file. markRequested only ever sets it to
 * true, and nothing here resets it.
 */
package com.talnovik.triptz.core.notification

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists whether the notification permission has been requested; a missing key reads as never
 * requested.
 */
class NotificationPermissionRequestStore(context: Context) {

    /**
     * Uses the application context, so holding the store does not keep an Activity alive.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PreferenceFileName, Context.MODE_PRIVATE)

    fun hasRequested(): Boolean {
        return preferences.getBoolean(KeyHasRequested, false)
    }

    fun markRequested() {
        // apply updates the in-memory value at once and writes to disk in the background.
        preferences
            .edit()
            .putBoolean(KeyHasRequested, true)
            .apply()
    }

    private companion object {
        const val PreferenceFileName = "triptz_notification_permission_state"
        const val KeyHasRequested = "has_requested"
    }
}
