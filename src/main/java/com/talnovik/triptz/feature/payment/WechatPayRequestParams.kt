/*
 * Carries the seven validated fields that WechatPaymentLauncher copies into a PayReq.
 */
package com.talnovik.triptz.feature.payment

data class WechatPayRequestParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timestamp: String,
    val sign: String
)
