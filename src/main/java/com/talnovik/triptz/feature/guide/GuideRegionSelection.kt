/*
 * Only name is required; code and fullName default to null when left out.
 */
package com.talnovik.triptz.feature.guide

internal data class GuideRegionSelection(
    val name: String,
    val code: String? = null,
    val fullName: String? = null,
)
