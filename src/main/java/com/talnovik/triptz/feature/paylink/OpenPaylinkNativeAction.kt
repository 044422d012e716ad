/*
 * Serializable action pairing a required kind string with optional WeChat and Alipay payloads.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable

@Serializable
data class OpenPaylinkNativeAction(
    val kind: String,
    val wechatApp: OpenPaylinkWechatAppAction? = null,
    val alipayApp: OpenPaylinkAlipayAppAction? = null,
)
