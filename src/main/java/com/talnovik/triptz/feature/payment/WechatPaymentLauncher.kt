/*
 * Starts a WeChat app payment from a pay link action. It validates the payload and order number,
 * registers the app id and checks that WeChat is installed. Next it stores a recovery binding and
 * sends the pay request through the WeChat SDK. The binding is saved before sending, and its token
 * rides in the request's extData. If the send fails, the binding is cleared only when its token
 * still matches. Each early exit maps to one WechatPaymentLaunchResult value.
 */
package com.talnovik.triptz.feature.payment

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.talnovik.triptz.core.auth.AuthSessionOwner
import com.talnovik.triptz.feature.paylink.OpenPaylinkWechatAppAction

object WechatPaymentLauncher {
    fun launch(
        context: Context,
        payload: OpenPaylinkWechatAppAction?,
        recoveryOrderNo: String?,
        owner: AuthSessionOwner
    ): WechatPaymentLaunchResult {
        // A null payload and a null or blank field both give InvalidPayload, as does a null or
        // blank order number on the next line.
        val request = payload?.toWechatPayRequest() ?: return WechatPaymentLaunchResult.InvalidPayload
        val paymentOrderNo = recoveryOrderNo?.trim()?.takeIf(String::isNotEmpty)
            ?: return WechatPaymentLaunchResult.InvalidPayload
        val applicationContext = context.applicationContext
        // The third argument asks the SDK to check the app signature; registerApp runs before the
        // installed check.
        val api = WXAPIFactory.createWXAPI(applicationContext, request.appId, true)
        api.registerApp(request.appId)
        if (!api.isWXAppInstalled) return WechatPaymentLaunchResult.WechatUnavailable

        val wechatRequest = PayReq().apply {
            appId = request.appId
            partnerId = request.partnerId
            prepayId = request.prepayId
            packageValue = request.packageValue
            nonceStr = request.nonceStr
            timeStamp = request.timestamp
            sign = request.sign
        }
        // Stored before sendReq so it already exists when WeChat returns to the app. A null result
        // means no binding, and nothing is sent.
        val binding = PaymentRecoveryState.remember(
            context = context,
            paymentOrderNo = paymentOrderNo,
            owner = owner,
            channel = PaymentLaunchChannel.Wechat
        ) ?: return WechatPaymentLaunchResult.OwnerBindingFailed
        // The recovery token travels with the request in extData.
        wechatRequest.extData = binding.recoveryToken
        val started = api.sendReq(wechatRequest)
        // Clearing by token match leaves in place any binding that a later launch has written over
        // this one.
        if (!started) {
            PaymentRecoveryState.clearIfTokenMatches(
                context = context,
                recoveryToken = binding.recoveryToken
            )
        }
        return if (started) WechatPaymentLaunchResult.Started else WechatPaymentLaunchResult.SendFailed
    }
}
