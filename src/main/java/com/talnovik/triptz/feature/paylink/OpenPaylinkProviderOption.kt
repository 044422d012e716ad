/*
 * Describes one serializable paylink provider option, with a primary scene and channel type and an
 * optional fallback pair that defaults to null.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable

/**
 * When decoding, the two fallback fields may be missing, but every other field must be present.
 */
@Serializable
data class OpenPaylinkProviderOption(
    val id: String,
    val code: String,
    val name: String,
    val providerType: PaylinkProviderType,
    val scene: PaylinkProviderScene,
    val channelType: PaylinkProviderChannel,
    val isDefault: Boolean,
    val fallbackScene: PaylinkProviderScene? = null,
    val fallbackChannelType: PaylinkProviderChannel? = null,
)
