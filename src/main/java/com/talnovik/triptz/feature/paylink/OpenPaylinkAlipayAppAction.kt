/*
 * Serializable payload carrying an optional Alipay order string, null when omitted.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable

@Serializable
data class OpenPaylinkAlipayAppAction(
    val orderString: String? = null,
)
