/*
 * Holds the result of a membership purchase as one serializable record, joining trade and paylink
 * order identifiers with the payment action, recovery target and purchased plan snapshot.
 */
package com.talnovik.triptz.feature.membership

import com.talnovik.triptz.feature.paylink.OpenPaylinkNativeAction
import com.talnovik.triptz.feature.paylink.OpenPaylinkRecoveryTarget
import kotlinx.serialization.Serializable

/**
 * Every property lacks a default, so decoding fails when any key is absent, and the nested action,
 * target and plan types need their own serializers.
 */
@Serializable
data class MembershipPurchaseResult(
    val tradeOrderId: String,
    val tradeOrderNo: String,
    val paylinkOrderId: String,
    val paylinkOrderNo: String,
    val clientActionType: String,
    val clientPayload: String,
    val expireAtUtc: String,
    val paymentAction: OpenPaylinkNativeAction,
    val recoveryTarget: OpenPaylinkRecoveryTarget,
    val membershipPlanSnapshot: MembershipPlanDetail,
)
