/*
 * Lists each outcome WechatPaymentLauncher.launch can return, from success to failure.
 */
package com.talnovik.triptz.feature.payment

enum class WechatPaymentLaunchResult {
    Started,
    WechatUnavailable,
    InvalidPayload,
    OwnerBindingFailed,
    SendFailed
}
