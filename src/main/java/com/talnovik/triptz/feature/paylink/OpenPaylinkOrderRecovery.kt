/*
 * Bundles a payment order's number, optional trade order number, status, payment action, recovery
 * target and UTC expiry into one serializable value.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable

/**
 * When decoding, tradeOrderNo becomes null if absent, while every other property must be present;
 * expireAtUtc stays an unparsed string.
 */
@Serializable
data class OpenPaylinkOrderRecovery(
    val paymentOrderNo: String,
    val tradeOrderNo: String? = null,
    val status: PaylinkOrderStatus,
    val paymentAction: OpenPaylinkNativeAction,
    val recoveryTarget: OpenPaylinkRecoveryTarget,
    val expireAtUtc: String,
)
