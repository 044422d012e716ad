/*
 * Serializable guide booking review payload: only the three ratings are required, while content
 * defaults to null and both lists default to empty.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class CreateGuideBookingReviewRequest(
    val emotionalRating: Int,
    val professionalRating: Int,
    val complianceRating: Int,
    val content: String? = null,
    val tagCodes: List<String> = emptyList(),
    val attachmentFileIds: List<String> = emptyList(),
)
