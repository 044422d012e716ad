/*
 * Turns paylink server models into the preview models the payment screens show, and launches a
 * payment from a server payload. The mapping is pure: providers, order details and recovery
 * records become preview rows, results and sessions, with fixed labels for unknown codes.
 * launchPaymentAction checks the order number and session owner, then either opens a link payload
 * directly or dispatches on the action kind to WeChat or Alipay. Before leaving the app it records
 * a recovery binding through PaymentRecoveryState and clears it when the launch turns out not to
 * have happened. Every outcome is returned as a user-facing message.
 */
package com.talnovik.triptz.feature.payment

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.talnovik.triptz.core.auth.AuthSessionOwner
import com.talnovik.triptz.core.format.CurrencyFormat
import com.talnovik.triptz.feature.order.OrderPaymentProviderPreview
import com.talnovik.triptz.feature.order.OrderPaymentResultPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.OpenPaylinkNativeAction
import com.talnovik.triptz.feature.paylink.OpenPaylinkOrderDetail
import com.talnovik.triptz.feature.paylink.OpenPaylinkOrderPayload
import com.talnovik.triptz.feature.paylink.OpenPaylinkOrderRecovery
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.ui.copy.MobileUxCopy

/**
 * A provider with any fallback scene or channel is labelled as preferring an app launch, whatever
 * its primary scene.
 */
fun OpenPaylinkProviderOption.toOrderPaymentProviderPreview(): OrderPaymentProviderPreview =
    OrderPaymentProviderPreview(
        id = id,
        name = name,
        sceneText = if (fallbackScene != null || fallbackChannelType != null) {
            "App 拉起优先"
        } else {
            // Reached only when both fallback fields are null.
            scene.value.paymentSceneText()
        },
        channelText = channelType.value.paymentChannelText(),
        isDefault = isDefault,
    )

/**
 * The status code feeds three separate lookups for preview, text and hint, and the amount goes
 * through CurrencyFormat; the business type is taken from the passed session rather than from the
 * detail.
 */
fun OpenPaylinkOrderDetail.toOrderPaymentResultPreview(
    session: OrderPaymentSessionPreview,
): OrderPaymentResultPreview =
    OrderPaymentResultPreview(
        orderNo = orderNo,
        status = paymentStatusPreview(status.value),
        statusText = paymentStatusText(status.value),
        statusHint = paymentStatusHint(status.value),
        subject = subject,
        amountText = CurrencyFormat.format(amount),
        businessTypeText = session.businessTypeText,
    )

/**
 * Order numbers, module and title come from the recovery record, while amount and providers stay
 * from the fallback. The expiry time goes into expireText as given.
 */
fun OpenPaylinkOrderRecovery.toOrderPaymentSessionPreview(
    fallback: OrderPaymentSessionPreview,
): OrderPaymentSessionPreview =
    fallback.copy(
        tradeOrderNo = tradeOrderNo ?: recoveryTarget.primaryNo,
        paymentOrderNo = paymentOrderNo,
        businessTypeText = recoveryTarget.module.paymentModuleText(),
        subject = recoveryTarget.displayTitle,
        amountText = fallback.amountText,
        expireText = expireAtUtc,
        providers = fallback.providers,
    )

/**
 * Used while nothing but the payment order number is known; the providers list is left empty, so
 * nothing can be offered for payment yet.
 */
internal fun neutralPaymentSession(
    paymentOrderNo: String,
): OrderPaymentSessionPreview =
    OrderPaymentSessionPreview(
        tradeOrderNo = paymentOrderNo,
        paymentOrderNo = paymentOrderNo,
        businessTypeText = "支付回链",
        subject = "正在定位订单",
        amountText = "待同步",
        expireText = "回链恢复",
        providers = emptyList(),
    )

/**
 * Both order number fields take the result's order number, and the status hint becomes expireText.
 */
internal fun OrderPaymentResultPreview.toRecoverySession(): OrderPaymentSessionPreview =
    OrderPaymentSessionPreview(
        tradeOrderNo = orderNo,
        paymentOrderNo = orderNo,
        businessTypeText = businessTypeText,
        subject = subject,
        amountText = amountText,
        expireText = statusHint,
        providers = emptyList(),
    )

/**
 * The module match ignores case, so "Guide_Booking" also maps to 向导预约.
 */
private fun String.paymentModuleText(): String =
    when (lowercase()) {
        "guide_booking", "guidebooking", "guide" -> "向导预约"
        "membership", "member" -> "会员订阅"
        else -> "支付订单"
    }

/**
 * Codes outside 1 to 4, including 0 and negatives, fall to 可用渠道; for example 4 gives 公众号支付.
 */
private fun Int.paymentSceneText(): String =
    when (this) {
        1 -> "扫码支付"
        2 -> "App 拉起"
        3 -> "H5 支付"
        4 -> "公众号支付"
        else -> "可用渠道"
    }

/**
 * Code 4 has no two-digit twin, so 14 falls to 通用 like any unlisted code.
 */
private fun Int.paymentChannelText(): String =
    when (this) {
        // Channel codes above ten share labels with their single-digit forms, for example 11 and 1
        // both show as 扫码.
        1, 11 -> "扫码"
        2, 12 -> "App"
        3, 13 -> "H5"
        4 -> "公众号"
        else -> "通用"
    }

/**
 * No onStarted is passed, so the default no-op runs and the caller learns the outcome only from
 * the returned message.
 */
suspend fun OpenPaylinkOrderPayload.launchFromCashier(
    context: Context,
    owner: AuthSessionOwner,
    isOwnerCurrent: (AuthSessionOwner) -> Boolean,
): String {
    // The payload's own order number is used as the payment order number for recovery.
    return launchPaymentAction(
        context = context,
        clientPayload = clientPayload,
        paymentAction = paymentAction,
        paymentOrderNo = orderNo,
        owner = owner,
        isOwnerCurrent = isOwnerCurrent,
    )
}

/**
 * Returns a user-facing message on every path, and a failed link launch yields a message instead
 * of an exception. The checks run in a fixed order: order number, owner, link payload, then action
 * kind. onStarted runs only when a payment page or app was actually reached.
 */
suspend fun launchPaymentAction(
    context: Context,
    clientPayload: String,
    paymentAction: OpenPaylinkNativeAction,
    paymentOrderNo: String?,
    owner: AuthSessionOwner,
    onStarted: () -> Unit = {},
    isOwnerCurrent: (AuthSessionOwner) -> Boolean,
): String {
    // Blank or whitespace-only order numbers are rejected before the session check, so no recovery
    // state is ever written without an order number to recover.
    val safeOrderNo = paymentOrderNo?.trim()?.takeIf { it.isNotEmpty() }
        ?: return "支付订单异常，请返回重新创建订单"
    // Checked before any binding is written, so a session that changed before launch leaves no
    // recovery state behind.
    if (!isOwnerCurrent(owner)) {
        return "当前登录状态已变化，请返回订单中心重新打开支付订单"
    }
    // Trimmed so a payload padded with spaces still matches its scheme; the scheme match ignores
    // case, so HTTPS and https both take the link path.
    val token = clientPayload.trim()
    // A payload that is already a link is opened directly, whatever the action kind.
    if (
        token.startsWith("http://", ignoreCase = true) ||
        token.startsWith("https://", ignoreCase = true) ||
        token.startsWith("weixin://", ignoreCase = true) ||
        token.startsWith("alipays://", ignoreCase = true) ||
        token.startsWith("alipay://", ignoreCase = true)
    ) {
        // Link launches are recorded under the Generic channel, because the action kind is not
        // consulted on this path.
        val launchChannel = PaymentLaunchChannel.Generic
        val launchBinding = PaymentRecoveryState.remember(
            context = context,
            paymentOrderNo = safeOrderNo,
            owner = owner,
            channel = launchChannel,
        ) ?: return "当前支付会话不可用，请返回订单中心重新发起支付"
        // remember() can suspend, so the owner is checked again after binding; if the session
        // changed meanwhile, the fresh binding is dropped so no other account can recover it.
        if (!isOwnerCurrent(owner)) {
            PaymentRecoveryState.clearIfTokenMatches(context, launchBinding.recoveryToken)
            return "当前登录状态已变化，请返回订单中心重新打开支付订单"
        }
        // startActivity throws when no app handles the link; that failure clears the binding,
        // because no payment page was opened for it.
        return runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not only an Activity, which
            // Android otherwise rejects.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(token)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Any exception here, not only a missing handler, lands in onFailure and clears the
            // binding.
            context.startActivity(intent)
        }
            .fold(
                onSuccess = { "已拉起支付页面，完成后可回到这里同步结果".also { onStarted() } },
                onFailure = {
                    PaymentRecoveryState.clearIfTokenMatches(context, launchBinding.recoveryToken)
                    "未找到可打开该支付链接的应用，可稍后在订单页继续恢复"
                },
            )
    }
    // The kind is matched exactly and case-sensitively; any other value, including a blank one,
    // returns the unavailable copy without writing a binding.
    return when (paymentAction.kind) {
        "wechat_app" -> {
            // The WeChat launcher is handed the owner and order number and reports
            // OwnerBindingFailed itself, so no recovery binding is written here for this branch.
            when (
                WechatPaymentLauncher.launch(
                    context = context,
                    payload = paymentAction.wechatApp,
                    recoveryOrderNo = safeOrderNo,
                    owner = owner,
                )
            ) {
                // Only Started counts as reaching WeChat, so onStarted is skipped for every
                // failure result.
                WechatPaymentLaunchResult.Started -> "已拉起微信支付，完成后可回到这里同步结果".also { onStarted() }
                WechatPaymentLaunchResult.WechatUnavailable -> "未检测到可用微信，请安装或更新微信后重试"
                WechatPaymentLaunchResult.InvalidPayload -> "微信支付参数异常，请返回重新发起支付"
                // Uses the same copy as a failed remember in the other branches, so users see one
                // message for a missing binding.
                WechatPaymentLaunchResult.OwnerBindingFailed -> "当前支付会话不可用，请返回订单中心重新发起支付"
                WechatPaymentLaunchResult.SendFailed -> "微信支付拉起失败，可稍后在订单页继续恢复"
            }
        }
        "alipay_app" -> {
            // Unlike the WeChat branch, the Alipay binding is written here before the launcher is
            // called, then rechecked against the owner as in the link branch.
            val launchChannel = PaymentLaunchChannel.Alipay
            val launchBinding = PaymentRecoveryState.remember(
                context = context,
                paymentOrderNo = safeOrderNo,
                owner = owner,
                channel = launchChannel,
            ) ?: return "当前支付会话不可用，请返回订单中心重新发起支付"
            if (!isOwnerCurrent(owner)) {
                PaymentRecoveryState.clearIfTokenMatches(context, launchBinding.recoveryToken)
                return "当前登录状态已变化，请返回订单中心重新打开支付订单"
            }
            val alipayResult = AlipayPaymentLauncher.launch(context, paymentAction.alipayApp)
            // Alipay returns only after the user leaves its page, and the session may have changed
            // while it was open. The binding is kept in that case, since a payment may already
            // have been made.
            if (!isOwnerCurrent(owner)) {
                // This early return skips both onStarted and the result message, whatever Alipay
                // reported.
                return "当前登录状态已变化，请返回订单中心重新打开支付订单"
            }
            // Cancelled, failed and processing results still call onStarted, because the Alipay
            // page was opened; only a rejected payload started nothing.
            if (alipayResult != AlipayPaymentLaunchResult.InvalidPayload) onStarted()
            when (alipayResult) {
                // Completed still asks the user to sync rather than declaring the payment a
                // success.
                AlipayPaymentLaunchResult.Completed -> "支付宝支付已返回，请回到这里同步结果"
                AlipayPaymentLaunchResult.Cancelled -> "已取消支付宝支付，可稍后重新发起"
                AlipayPaymentLaunchResult.Processing -> "支付宝支付处理中，可稍后恢复结果"
                AlipayPaymentLaunchResult.Failed -> "支付宝支付未完成，可稍后在订单页继续恢复"
                // Only a rejected payload clears the binding, because the payment never started.
                // Completed, cancelled, processing and failed results keep it so the order page
                // can still recover the outcome.
                AlipayPaymentLaunchResult.InvalidPayload -> {
                    PaymentRecoveryState.clearIfTokenMatches(context, launchBinding.recoveryToken)
                    "支付宝支付参数异常，请返回重新发起支付"
                }
            }
        }
        else -> MobileUxCopy.paymentProviderUnavailable()
    }
}
