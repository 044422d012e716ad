package com.talnovik.triptz.feature.guide

/**
 * One headline figure with its label and a supporting hint.
 */
internal data class GuideCenterMetricPreview(
    val title: String,
    val value: String,
    val hint: String,
)
