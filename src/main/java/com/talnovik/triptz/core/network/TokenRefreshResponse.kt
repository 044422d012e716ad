/*
 * Defaults let a payload missing code, message or data still decode.
 */
package com.talnovik.triptz.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TokenRefreshResponse(
    val code: Int = 0,
    val message: String = "success",
    val data: TokenRefreshData? = null,
)
