package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable

/**
 * WeChat app pay parameters; a missing key decodes to null and is rejected by toWechatPayRequest.
 */
@Serializable
data class OpenPaylinkWechatAppAction(
    val appId: String? = null,
    val partnerId: String? = null,
    val prepayId: String? = null,
    val packageValue: String? = null,
    val nonceStr: String? = null,
    val timestamp: String? = null,
    val sign: String? = null,
)
