/*
 * Serializable safety-report rules: allowed reasons, evidence file count and per-file byte limits,
 * and accepted evidence content types.
 */
package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

@Serializable
data class SafetyReportPolicy(
    val reasons: List<SafetyReportReason>,
    val maxEvidenceFiles: Int,
    val maxEvidenceFileSizeBytes: Long,
    val allowedEvidenceContentTypes: List<String>,
)
