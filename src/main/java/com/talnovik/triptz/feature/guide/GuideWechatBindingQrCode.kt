package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * A fresh binding QR code with the binding status it was created under.
 */
@Serializable
data class GuideWechatBindingQrCode(
    val intentId: String,
    val qrCodeUrl: String,
    val expiresAtUtc: String,
    val bindingStatus: GuideWechatBindingStatus,
)
