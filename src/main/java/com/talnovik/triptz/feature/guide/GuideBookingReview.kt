/*
 * A booking's serialized review; every field has a default, so absent keys still decode.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideBookingReview(
    val compositeRating: Double? = null,
    val content: String? = null,
    val tagCodes: List<String> = emptyList(),
)
