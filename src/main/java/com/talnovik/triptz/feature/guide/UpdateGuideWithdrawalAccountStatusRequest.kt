/*
 * Carries the new withdrawal account status as an integer code, with an optional remark.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class UpdateGuideWithdrawalAccountStatusRequest(
    val status: Int,
    val remark: String? = null,
)
