/*
 * Holds one qualification grant as a serializable value with its definition and tag labels, an
 * integer status, UTC timestamps kept as strings, and evidence given both as file ids and as file
 * references.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Input that lacks expiresAtUtc, remark or either evidence list still decodes, with null or an
 * empty list in their place; every other field must be present.
 */
@Serializable
data class GuideQualificationGrant(
    val id: String,
    val guideQualificationDefinitionId: String,
    val definitionCode: String,
    val definitionName: String,
    val tagCode: String,
    val tagName: String,
    val tagColor: String,
    val isDisplayedOnProfile: Boolean,
    val status: Int,
    val grantedAtUtc: String,
    val expiresAtUtc: String? = null,
    val evidenceFileIds: List<String> = emptyList(),
    val remark: String? = null,
    val evidenceFiles: List<GuideFileReference> = emptyList(),
)
