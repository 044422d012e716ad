/*
 * Region code and full name; @Serializable lets kotlinx.serialization encode and decode it.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideRegionDisplay(
    val code: String,
    val fullName: String,
)
