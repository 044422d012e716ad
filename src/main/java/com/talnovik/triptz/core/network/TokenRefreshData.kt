/*
 * Holds a refreshed access token, plus an optional refresh token.
 */
package com.talnovik.triptz.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TokenRefreshData(
    val accessToken: String,
    val refreshToken: String? = null,
)
