/*
 * One wallet ledger entry as received: its creation time, reference type, amount and optional
 * remark.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideWalletLedger(
    val id: String,
    val createdAt: String,
    val remark: String? = null,
    val referenceType: String,
    val amount: Double,
)
