/*
 * Holds the data needed to create a guide booking: guide profile, start and end times as
 * unvalidated strings, package selections, and payment-link provider, scene and channel.
 */
package com.talnovik.triptz.feature.guide

import com.talnovik.triptz.feature.paylink.PaylinkProviderChannel
import com.talnovik.triptz.feature.paylink.PaylinkProviderScene
import kotlinx.serialization.Serializable

/**
 * Only packageSelections, returnUrl and remark have defaults, so kotlinx.serialization accepts
 * input without them; every other property must be present.
 */
@Serializable
data class CreateGuideBookingRequest(
    val guideProfileId: String,
    val startAtUtc: String,
    val endAtUtc: String,
    val packageSelections: List<GuideBookingPackageSelectionRequest> = emptyList(),
    val paylinkProviderConfigId: String,
    val scene: PaylinkProviderScene,
    val channelType: PaylinkProviderChannel,
    val clientRequestNo: String,
    val returnUrl: String? = null,
    val remark: String? = null,
    val terminal: String,
)
