/*
 * Persists one auth session; both token getters default to a full readSession, and save and clear
 * report success as a boolean.
 */
package com.talnovik.triptz.core.auth

interface TokenStore {
    fun readSession(): PersistedAuthSession

    fun accessToken(): String? = readSession().accessToken

    fun refreshToken(): String? = readSession().refreshToken

    fun saveAuthenticatedSession(
        accessToken: String,
        refreshToken: String?,
        userIdentity: String,
        authGeneration: Long,
    ): Boolean

    /**
     * 清除令牌与身份，并写入传入的 generation。
     */
    fun clearAuthenticatedSession(authGeneration: Long): Boolean
}
