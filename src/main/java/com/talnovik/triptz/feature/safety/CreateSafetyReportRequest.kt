package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

/**
 * Report body; description is null when the user wrote nothing.
 */
@Serializable
data class CreateSafetyReportRequest(
    val targetType: Int,
    val targetId: String,
    val reasonCode: String,
    val description: String? = null,
    val evidenceFileIds: List<String> = emptyList(),
    val clientTraceId: String,
    val clientVersion: String,
)
