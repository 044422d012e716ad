package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideServicePackageDetail(
    val id: String,
)
