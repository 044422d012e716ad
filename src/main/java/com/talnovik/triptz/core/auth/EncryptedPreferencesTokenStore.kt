/*
 * Persists one auth session in encrypted shared preferences as an access token, a refresh token, a
 * user identity, a generation counter and a record version. Every public method locks on the
 * instance and opens the encrypted file lazily through getPreferencesOrNull. Any exception becomes
 * a fallback: an empty PersistedAuthSession on read, or false on save or clear. Saves and clears
 * write all their keys in one editor and commit synchronously, so the boolean reports whether the
 * write succeeded. A clear keeps the generation passed in, so a later read still returns it.
 */
package com.talnovik.triptz.core.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class EncryptedPreferencesTokenStore(
    private val context: Context,
) : TokenStore {
    /**
     * Caches the opened file; volatile so the unlocked read in getPreferencesOrNull sees a value
     * set under the lock by another thread.
     */
    @Volatile
    private var preferences: SharedPreferences? = null

    override fun readSession(): PersistedAuthSession {
        synchronized(this) {
            return runCatching {
                // The non-local return gives an empty session with null generation and
                // isAtomicRecord false when the file cannot be opened.
                val values = getPreferencesOrNull() ?: return PersistedAuthSession()
                // isAtomicRecord is true only when the stored version equals
                // SESSION_RECORD_VERSION; a file without that key reads 0 and gives false.
                PersistedAuthSession(
                    accessToken = values.getString(KEY_ACCESS_TOKEN, null),
                    refreshToken = values.getString(KEY_REFRESH_TOKEN, null),
                    userIdentity = values.getString(KEY_USER_IDENTITY, null),
                    authGeneration = if (values.contains(KEY_AUTH_GENERATION)) {
                        // Checking contains first keeps a missing key as null rather than the 0L
                        // default; a stored negative such as -1 also becomes null.
                        values.getLong(KEY_AUTH_GENERATION, 0L).takeIf { it >= 0L }
                    } else {
                        null
                    },
                    isAtomicRecord = values.getInt(KEY_SESSION_RECORD_VERSION, 0) ==
                        SESSION_RECORD_VERSION,
                )
            }.getOrDefault(PersistedAuthSession())
        }
    }

    override fun saveAuthenticatedSession(
        accessToken: String,
        refreshToken: String?,
        userIdentity: String,
        authGeneration: Long,
    ): Boolean {
        synchronized(this) {
            // Rejects incomplete input before touching storage, so a generation of 0 or -3 returns
            // false without writing.
            if (accessToken.isBlank() || userIdentity.isBlank() || authGeneration <= 0L) {
                return false
            }
            return runCatching {
                // A null preferences object or a false commit both end as false through the elvis.
                getPreferencesOrNull()?.edit()
                    ?.putString(KEY_ACCESS_TOKEN, accessToken)
                    ?.putString(KEY_REFRESH_TOKEN, refreshToken)
                    ?.putString(KEY_USER_IDENTITY, userIdentity)
                    ?.putLong(KEY_AUTH_GENERATION, authGeneration)
                    ?.putInt(KEY_SESSION_RECORD_VERSION, SESSION_RECORD_VERSION)
                    ?.commit()
                    ?: false
            }.getOrDefault(false)
        }
    }

    override fun clearAuthenticatedSession(authGeneration: Long): Boolean {
        synchronized(this) {
            // Zero is accepted here, though save needs at least 1; only negatives return false
            // without writing.
            if (authGeneration < 0L) return false
            return runCatching {
                // Removes tokens and identity but writes generation and version, so
                // clearAuthenticatedSession(5) later reads back null tokens, generation 5 and
                // isAtomicRecord true.
                getPreferencesOrNull()?.edit()
                    ?.remove(KEY_ACCESS_TOKEN)
                    ?.remove(KEY_REFRESH_TOKEN)
                    ?.remove(KEY_USER_IDENTITY)
                    ?.putLong(KEY_AUTH_GENERATION, authGeneration)
                    ?.putInt(KEY_SESSION_RECORD_VERSION, SESSION_RECORD_VERSION)
                    ?.commit()
                    ?: false
            }.getOrDefault(false)
        }
    }

    private fun getPreferencesOrNull(): SharedPreferences? {
        preferences?.let { return it }
        // Rechecking under the lock stops two threads from both building the file; the monitor is
        // reentrant, so calls from the locked public methods do not deadlock.
        synchronized(this) {
            preferences?.let { return it }
            val created = runCatching {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }.getOrNull()
            // A failed attempt caches null, so the next call tries to open the file again.
            preferences = created
            return created
        }
    }

    /**
     * These names form the stored layout; changing one makes reads miss entries written under the
     * old name.
     */
    private companion object {
        const val FILE_NAME = "triptz_secure_tokens"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_USER_IDENTITY = "user_identity"
        const val KEY_AUTH_GENERATION = "auth_generation"
        const val KEY_SESSION_RECORD_VERSION = "session_record_version"
        const val SESSION_RECORD_VERSION = 1
    }
}
