/*
 * Describes one guide qualification application for kotlinx serialization: the definition applied
 * for, review status and remark, optional expiry, and evidence files.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding.
 */
@Serializable
data class GuideQualificationApplication(
    val id: String,
    val guideQualificationDefinitionId: String,
    val definitionCode: String,
    val definitionName: String,
    val status: Int,
    val requiresExpiry: Boolean,
    val expiresAtUtc: String? = null,
    val evidenceFileIds: List<String> = emptyList(),
    val reviewRemark: String? = null,
    val createdAt: String,
    val reviewedAtUtc: String? = null,
    val evidenceFiles: List<GuideFileReference> = emptyList(),
)
