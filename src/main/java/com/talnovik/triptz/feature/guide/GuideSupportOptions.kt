package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Options for the guide forms: the service languages a guide can offer.
 */
@Serializable
data class GuideSupportOptions(
    val languages: List<GuideSupportOption> = emptyList(),
)
