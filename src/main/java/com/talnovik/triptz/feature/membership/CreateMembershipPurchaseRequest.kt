/*
 * Serializable body posted to start a membership purchase through a chosen paylink provider
 * configuration, scene and channel.
 */
package com.talnovik.triptz.feature.membership

import com.talnovik.triptz.feature.paylink.PaylinkProviderChannel
import com.talnovik.triptz.feature.paylink.PaylinkProviderScene
import kotlinx.serialization.Serializable

/**
 * Only returnUrl has a default, so every other field must be supplied.
 */
@Serializable
data class CreateMembershipPurchaseRequest(
    val membershipPlanId: String,
    val paylinkProviderConfigId: String,
    val scene: PaylinkProviderScene,
    val channelType: PaylinkProviderChannel,
    val clientRequestNo: String,
    val returnUrl: String? = null,
    val terminal: String,
)
