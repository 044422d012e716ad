package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * One withdrawal in the guide's list; the detail is loaded by its id.
 */
@Serializable
data class GuideWithdrawalRequest(
    val id: String,
    val withdrawalNo: String,
    val accountName: String,
    val amount: Double,
    val currency: String,
    val status: Int,
)
