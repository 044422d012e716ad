package com.talnovik.triptz.feature.payment

import com.alipay.sdk.app.PayTask
import android.content.Context
import com.talnovik.triptz.feature.paylink.OpenPaylinkAlipayAppAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Starts an Alipay app payment and maps the SDK result status to a launch result. */
public object AlipayPaymentLauncher {
    public suspend fun launch(
        context: Context,
        payload: OpenPaylinkAlipayAppAction?,
    ): AlipayPaymentLaunchResult {
        // A missing payload or a blank order string never reaches the SDK and yields
        // InvalidPayload.
        val orderString = payload?.toAlipayOrderString()
            ?: return AlipayPaymentLaunchResult.InvalidPayload
        // PayTask needs an Activity, so a context that does not wrap one also yields
        // InvalidPayload.
        val activity = context.findActivity()
            ?: return AlipayPaymentLaunchResult.InvalidPayload
        // payV2 blocks until the user leaves the Alipay flow, so it runs on the IO dispatcher
        // rather than the caller's thread.
        return withContext(Dispatchers.IO) {
            // A thrown SDK error is treated like a missing status and maps to Failed.
            val result = runCatching { PayTask(activity).payV2(orderString, true) }.getOrNull()
            mapAlipayResultStatus(result?.get("resultStatus"))
        }
    }
}
