/*
 * Serialized counts of approved review stages against all stages.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideApplicationStageProgress(
    val approvedCount: Int,
    val totalCount: Int,
)
