package com.talnovik.triptz.core.auth

/** Test double of the device's token store: one record in memory, written whole. */
class InMemoryTokenStore(var record: PersistedAuthSession = PersistedAuthSession()) : TokenStore {
    override fun readSession(): PersistedAuthSession = record

    override fun saveAuthenticatedSession(
        accessToken: String,
        refreshToken: String?,
        userIdentity: String,
        authGeneration: Long,
    ): Boolean {
        record = PersistedAuthSession(accessToken, refreshToken, userIdentity, authGeneration, isAtomicRecord = true)
        return true
    }

    override fun clearAuthenticatedSession(authGeneration: Long): Boolean {
        record = PersistedAuthSession(authGeneration = authGeneration, isAtomicRecord = true)
        return true
    }
}
