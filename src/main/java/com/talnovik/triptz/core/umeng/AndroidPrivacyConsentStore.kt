/*
 * Keeps the consent flag in a private preferences file. Observers are notified through preference
 * change listeners that react only to the consent key.
 */
package com.talnovik.triptz.core.umeng

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed [PrivacyConsentStore]; a missing key reads as no consent.
 */
class AndroidPrivacyConsentStore(context: Context) : PrivacyConsentStore {

    /**
     * Uses the application context, so the store does not hold an Activity.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PreferenceFileName, Context.MODE_PRIVATE)

    override fun hasConsent(): Boolean {
        return preferences.getBoolean(KeyHasConsent, false)
    }

    /**
     * apply updates memory immediately, so hasConsent sees the new value right away while the disk
     * write finishes later.
     */
    override fun updateConsent(consented: Boolean) {
        preferences
            .edit()
            .putBoolean(KeyHasConsent, consented)
            .apply()
    }

    /**
     * Preferences hold change listeners weakly; the returned function keeps this one reachable
     * until it is called.
     */
    override fun observeChanges(listener: () -> Unit): () -> Unit {
        // Changes to other keys in the same file are ignored.
        val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KeyHasConsent) {
                listener()
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        return { preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener) }
    }

    private companion object {
        const val PreferenceFileName = "triptz_privacy_consent"
        const val KeyHasConsent = "has_privacy_consent"
    }
}
