package com.talnovik.triptz.feature.guide

/**
 * One wallet ledger row; subtitle holds the entry date and amountText the formatted amount.
 */
data class GuideWalletLedgerPreview(
    val id: String,
    val title: String,
    val subtitle: String,
    val amountText: String,
)
