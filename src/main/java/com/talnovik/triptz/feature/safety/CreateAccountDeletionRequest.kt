/*
 * Serializable payload for an account deletion request, carrying a code, trace id, platform, app
 * version and data-loss confirmation.
 */
package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization omits sourcePlatform while it equals its default, unless the Json instance
 * sets encodeDefaults.
 */
@Serializable
data class CreateAccountDeletionRequest(
    val code: String,
    val clientTraceId: String,
    val sourcePlatform: String = "android",
    val appVersion: String,
    val confirmDataLoss: Boolean,
)
