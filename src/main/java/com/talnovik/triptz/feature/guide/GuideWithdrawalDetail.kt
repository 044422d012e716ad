package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Detail of one withdrawal: the account it goes to, the amount and where review and payout stand.
 */
@Serializable
data class GuideWithdrawalDetail(
    val id: String,
    val withdrawalNo: String,
    val accountName: String,
    val maskedAccountIdentifier: String,
    val amount: Double,
    val currency: String,
    val status: Int,
    val createdAt: String,
    val remark: String? = null,
)

/** The detail shown when the wallet runs without a repository. */
internal val guideWithdrawalDetailSample = GuideWithdrawalDetail(
    "sample-withdrawal", "WD000000", "微信零钱", "wx***0000", 100.0, "CNY", 1, "2026-01-01T00:00:00Z",
)
