/*
 * Serializable withdrawal payload with an account id, an amount, an optional remark and a client
 * request id.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class CreateGuideWithdrawalRequest(
    val guideWithdrawalAccountId: String,
    val amount: Double,
    val remark: String? = null,
    val clientRequestId: String
)
