package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Shared body of accept, start and complete; the remark is optional.
 */
@Serializable
data class OperateGuideBookingServiceRequest(
    val remark: String? = null,
)
