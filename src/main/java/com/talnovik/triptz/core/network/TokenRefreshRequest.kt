/*
 * Serializable single-field object carrying one refresh token string.
 */
package com.talnovik.triptz.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TokenRefreshRequest(val refreshToken: String)
