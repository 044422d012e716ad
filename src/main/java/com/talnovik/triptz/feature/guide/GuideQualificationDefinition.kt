/*
 * Serializable record defining one guide qualification, with its tag display fields, expiry
 * requirement, status and optional remark.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Only remark has a default, so decoding fails if any other field is missing.
 */
@Serializable
data class GuideQualificationDefinition(
    val id: String,
    val code: String,
    val name: String,
    val description: String,
    val tagCode: String,
    val tagName: String,
    val tagColor: String,
    val requiresExpiry: Boolean,
    val status: Int,
    val remark: String? = null,
)
