/*
 * Serializable request body naming the guide profile a consultation is for.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class CreateGuideConsultationRequest(
    val guideProfileId: String,
)
