/*
 * Serializable report reason with label, value and sort; color may be omitted and then defaults to
 * null.
 */
package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

@Serializable
data class SafetyReportReason(
    val label: String,
    val value: String,
    val color: String? = null,
    val sort: Int,
)
