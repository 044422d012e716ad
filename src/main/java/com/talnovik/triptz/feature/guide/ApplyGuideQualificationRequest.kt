/*
 * Serializable request needing only a definition id; evidence defaults to empty, expiry and remark
 * to null.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class ApplyGuideQualificationRequest(
    val guideQualificationDefinitionId: String,
    val evidenceFileIds: List<String> = emptyList(),
    val expiresAtUtc: String? = null,
    val remark: String? = null,
)
