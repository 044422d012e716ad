package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable

/**
 * The business order a payment returns to: its number, module and display title.
 */
@Serializable
data class OpenPaylinkRecoveryTarget(
    val primaryNo: String,
    val module: String,
    val displayTitle: String,
)
