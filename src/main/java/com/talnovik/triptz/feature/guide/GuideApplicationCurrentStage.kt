/*
 * Immutable record of one application stage that kotlinx.serialization can encode and decode.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * When decoding, every field without a default, including needsUserAction, must be present, while
 * the nullable ones become null if missing.
 */
@Serializable
data class GuideApplicationCurrentStage(
    val stageType: Int,
    val stageCode: String,
    val stageName: String,
    val sequence: Int,
    val status: Int,
    val score: Int? = null,
    val passScore: Int? = null,
    val reviewedAtUtc: String? = null,
    val reviewedBy: String? = null,
    val reviewRemark: String? = null,
    val validUntilUtc: String? = null,
    val needsUserAction: Boolean
)
