/*
 * Serializable value that carries qualification grants and applications together.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so either may be absent from decoded input.
 */
@Serializable
data class GuideQualificationOverview(
    val grants: List<GuideQualificationGrant> = emptyList(),
    val applications: List<GuideQualificationApplication> = emptyList(),
)
