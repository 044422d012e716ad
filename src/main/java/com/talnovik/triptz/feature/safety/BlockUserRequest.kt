/*
 * Serializable block-user request with an optional reason code and a platform that defaults to
 * "android".
 */
package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

@Serializable
data class BlockUserRequest(
    val reasonCode: String? = null,
    val sourcePlatform: String = "android",
)
