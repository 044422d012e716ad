/*
 * Holds one order's status, client action, expiry and nested actions as an immutable value for
 * kotlinx.serialization.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any field is missing.
 */
@Serializable
data class OpenPaylinkOrderPayload(
    val orderNo: String,
    val status: PaylinkOrderStatus,
    val clientActionType: String,
    val clientPayload: String,
    val expireAtUtc: String,
    val paymentAction: OpenPaylinkNativeAction,
    val recoveryTarget: OpenPaylinkRecoveryTarget
)
