package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * A public guide tag; tagCode is the value the guide list filters by.
 */
@Serializable
data class GuideTag(
    val tagCode: String,
    val tagName: String,
)
