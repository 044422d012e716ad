package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/** 单个审核阶段的展示数据。 */
@Serializable
data class GuideApplicationStage(
    val id: String,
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
)
