/*
 * Parsed from the evidence upload response, with size held as a Long.
 */
package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

@Serializable
data class SafetyReportEvidenceUploadResult(
    val fileId: String,
    val fileName: String,
    val contentType: String,
    val size: Long,
)
