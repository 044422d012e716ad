/*
 * Serializable login response that bundles both tokens, an expiry kept as a string, and the user.
 */
package com.talnovik.triptz.feature.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginResult(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtUtc: String,
    val user: CurrentUser,
)
