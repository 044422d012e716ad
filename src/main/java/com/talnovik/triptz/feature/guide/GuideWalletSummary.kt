/*
 * The wallet overview: available and pending balances, plus withdrawal accounts and recent ledger
 * entries. Both lists default to empty when absent.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideWalletSummary(
    val availableBalance: Double,
    val pendingIncome: Double,
    val accounts: List<GuideWithdrawalAccount> = emptyList(),
    val recentLedgers: List<GuideWalletLedger> = emptyList(),
)
