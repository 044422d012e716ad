package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * A package template the guide can build from; its name and description become the package's.
 */
@Serializable
data class GuideServicePackageTemplateOption(
    val id: String,
    val name: String,
)
