/*
 * Pairs a share code with an integer position; data class equality compares both fields.
 */
package com.talnovik.triptz.feature.trip

internal data class EmbeddedShareCode(
    val position: Int,
    val shareCode: String,
)
