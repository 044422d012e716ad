/*
 * Serializable record of an account deletion request: id, numeric status, UTC timestamp strings,
 * and optional outcome details.
 */
package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding, and are left out when encoding while they
 * hold their default.
 */
@Serializable
data class AccountDeletionRequestResult(
    val id: String,
    val status: Int,
    val requestedAtUtc: String,
    val expectedCompletedAtUtc: String,
    val completedAtUtc: String? = null,
    val failureReason: String? = null,
    val retainedDataCategories: List<String> = emptyList(),
    val statusQueryToken: String? = null
)
