/*
 * Carries one booking's pre-formatted text, its packages and the action to offer, for display in
 * guide-center screens.
 */
package com.talnovik.triptz.feature.guide

/**
 * The action defaults to ViewOnly when a caller does not pass one.
 */
data class GuideCenterBookingPreview(
    val id: String,
    val bookingNo: String,
    val tradeOrderNo: String,
    val buyerDisplayName: String,
    val guideDisplayName: String,
    val statusText: String,
    val fulfillmentStatusText: String,
    val timeText: String,
    val hourCountText: String,
    val totalAmountText: String,
    val conversationId: String,
    val packages: List<GuidePackagePreview>,
    val action: GuideCenterBookingAction = GuideCenterBookingAction.ViewOnly,
)
