/*
 * Serializable verdict on account deletion, carrying blocker and warning messages.
 */
package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

/**
 * Omitted lists decode as empty through their defaults.
 */
@Serializable
data class AccountDeletionEligibility(
    val eligible: Boolean,
    val blockers: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
)
