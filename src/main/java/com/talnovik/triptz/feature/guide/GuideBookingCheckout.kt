/*
 * Bundles a guide booking with its trade and paylink order references, client action data, expiry
 * text, and paylink action and recovery target for serialization.
 */
package com.talnovik.triptz.feature.guide

import com.talnovik.triptz.feature.paylink.OpenPaylinkNativeAction
import com.talnovik.triptz.feature.paylink.OpenPaylinkRecoveryTarget
import kotlinx.serialization.Serializable

/**
 * With no defaults or nullable fields, decoding fails unless every key is present.
 */
@Serializable
data class GuideBookingCheckout(
    val booking: GuideBookingDetail,
    val tradeOrderId: String,
    val tradeOrderNo: String,
    val paylinkOrderId: String,
    val paylinkOrderNo: String,
    val clientActionType: String,
    val clientPayload: String,
    val expireAtUtc: String,
    val paymentAction: OpenPaylinkNativeAction,
    val recoveryTarget: OpenPaylinkRecoveryTarget
)
