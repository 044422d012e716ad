/*
 * Every field defaults to absent, which is what readSession returns when storage fails.
 */
package com.talnovik.triptz.core.auth

data class PersistedAuthSession(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val userIdentity: String? = null,
    val authGeneration: Long? = null,
    val isAtomicRecord: Boolean = false,
)
