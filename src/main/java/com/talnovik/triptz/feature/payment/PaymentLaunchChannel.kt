/*
 * Channels a payment can be launched through; only Wechat bindings pass callback authorization.
 */
package com.talnovik.triptz.feature.payment

enum class PaymentLaunchChannel {
    Wechat,
    Alipay,
    Generic,
}
