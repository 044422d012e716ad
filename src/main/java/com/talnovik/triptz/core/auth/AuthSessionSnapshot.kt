/*
 * Holds a non-null access token with its refresh token, generation and user identity.
 */
package com.talnovik.triptz.core.auth

data class AuthSessionSnapshot(
    val accessToken: String,
    val refreshToken: String?,
    val authGeneration: Long,
    val userIdentity: String,
)
