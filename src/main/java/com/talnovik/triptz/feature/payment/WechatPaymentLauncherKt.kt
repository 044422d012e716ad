/*
 * Offers top-level helpers, grouped under a fixed Java class name, that support the WeChat payment
 * flow. One checks a pay link action's kind, and one turns the WeChat action into validated
 * request params. Another builds the triptz result deep link carrying the order number, recovery
 * token and WeChat error code.
 */
@file:JvmName("WechatPaymentLauncherKt")

package com.talnovik.triptz.feature.payment

import com.talnovik.triptz.feature.paylink.OpenPaylinkNativeAction
import com.talnovik.triptz.feature.paylink.OpenPaylinkWechatAppAction
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * URLEncoder form-encodes spaces as '+', which is then replaced by %20. A literal '+' is already
 * %2B, so "A B+C" becomes "A%20B%2BC".
 */
private fun encodeWechatPaymentQueryValue(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

fun buildWechatPaymentRecoveryDeepLink(
    paymentOrderNo: String,
    errCode: Int,
    recoveryToken: String
): String = buildString {
    append("triptz://pay/result?orderNo=")
    append(encodeWechatPaymentQueryValue(paymentOrderNo))
    append("&recoveryToken=")
    append(encodeWechatPaymentQueryValue(recoveryToken))
    append("&wechatErrCode=")
    append(errCode)
}

fun OpenPaylinkNativeAction.isWechatAppAction(): Boolean =
    kind == "wechat_app"

/**
 * Fields are checked in order, and the first null or blank one returns null from the whole
 * function through the elvis return.
 */
fun OpenPaylinkWechatAppAction.toWechatPayRequest(): WechatPayRequestParams? {
    return WechatPayRequestParams(
        appId = appId.normalizedWechatField() ?: return null,
        partnerId = partnerId.normalizedWechatField() ?: return null,
        prepayId = prepayId.normalizedWechatField() ?: return null,
        packageValue = packageValue.normalizedWechatField() ?: return null,
        nonceStr = nonceStr.normalizedWechatField() ?: return null,
        timestamp = timestamp.normalizedWechatField() ?: return null,
        sign = sign.normalizedWechatField() ?: return null
    )
}

/**
 * Null, empty and whitespace-only values become null; any other value is returned trimmed.
 */
private fun String?.normalizedWechatField(): String? =
    this?.trim()?.takeIf(String::isNotBlank)
