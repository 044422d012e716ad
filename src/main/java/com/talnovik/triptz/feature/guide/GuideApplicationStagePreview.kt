package com.talnovik.triptz.feature.guide

/**
 * One review stage as display text; isRejected flags a stage the platform turned down.
 */
data class GuideApplicationStagePreview(
    val sequence: Int,
    val name: String,
    val status: String,
    val remark: String,
    val isRejected: Boolean,
)
