/*
 * Parsed from the create-report response; both timestamps stay raw strings, not parsed dates.
 */
package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

@Serializable
data class SafetyReportCreated(
    val id: String,
    val status: Int,
    val priority: Int,
    val createdAtUtc: String,
    val dueAtUtc: String,
)
