/*
 * Supports the Alipay launcher: it spots alipay_app actions, turns a blank order string into null,
 * maps the SDK resultStatus to a launch result and finds the Activity behind a context.
 */
@file:JvmName("AlipayPaymentLauncherKt")

package com.talnovik.triptz.feature.payment

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.talnovik.triptz.feature.paylink.OpenPaylinkAlipayAppAction
import com.talnovik.triptz.feature.paylink.OpenPaylinkNativeAction

public fun OpenPaylinkNativeAction.isAlipayAppAction(): Boolean =
    kind == "alipay_app"

public fun OpenPaylinkAlipayAppAction.toAlipayOrderString(): String? =
    orderString.normalizedAlipayField()

/**
 * The status is trimmed first, so " 9000 " counts as Completed, while a null or unknown code gives
 * Failed.
 */
public fun mapAlipayResultStatus(resultStatus: String?): AlipayPaymentLaunchResult =
    when (resultStatus?.trim()) {
        "9000" -> AlipayPaymentLaunchResult.Completed
        "8000", "6004" -> AlipayPaymentLaunchResult.Processing
        "6001" -> AlipayPaymentLaunchResult.Cancelled
        else -> AlipayPaymentLaunchResult.Failed
    }

/**
 * Null or whitespace-only input becomes null.
 */
private fun String?.normalizedAlipayField(): String? =
    this?.trim()?.takeIf { it.isNotBlank() }

/**
 * Follows baseContext until an Activity appears, and a context that is not a ContextWrapper ends
 * the walk with null.
 */
internal fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
