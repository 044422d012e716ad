/*
 * Translates the integer pay status code into the app's status preview, a broader state kind,
 * result-page copy, a short label and a hint. paymentStatusPreview, paymentStatusText and
 * paymentStatusHint each branch on the raw code on their own. toPaymentStateKind and
 * resolveOrderPaymentResultUx branch on the preview instead. A new code therefore has to be added
 * to each raw mapping, and also to both preview mappings if it brings a new preview state.
 */
package com.talnovik.triptz.feature.payment

import com.talnovik.triptz.feature.order.OrderPaymentStatusPreview
import com.talnovik.triptz.ui.brand.TriptzStateKind

// Maps the numeric pay status code to its preview state; unknown codes fall back to Unknown.
fun paymentStatusPreview(status: Int): OrderPaymentStatusPreview = when (status) {
    // Code 1 maps to Pending and 2 to Paying, yet both later get the same state kind and result
    // copy. Codes 0, negatives and anything above 5 become Unknown.
    1 -> OrderPaymentStatusPreview.Pending
    2 -> OrderPaymentStatusPreview.Paying
    3 -> OrderPaymentStatusPreview.Paid
    4 -> OrderPaymentStatusPreview.Closed
    5 -> OrderPaymentStatusPreview.Failed
    else -> OrderPaymentStatusPreview.Unknown
}

/**
 * Unknown is grouped with Failed, so an unrecognised status code displays as a payment failure
 * rather than as processing.
 */
fun OrderPaymentStatusPreview.toPaymentStateKind(): TriptzStateKind = when (this) {
    OrderPaymentStatusPreview.Paid -> TriptzStateKind.Success
    OrderPaymentStatusPreview.Failed,
    OrderPaymentStatusPreview.Unknown,
    -> TriptzStateKind.PaymentFailed

    // Closed has its own kind, so a closed payment is classed as canceled rather than failed.
    OrderPaymentStatusPreview.Closed -> TriptzStateKind.PaymentCanceled
    OrderPaymentStatusPreview.Pending,
    OrderPaymentStatusPreview.Paying,
    -> TriptzStateKind.PaymentProcessing
}

/**
 * Every preview state has a branch, so adding a state fails to compile until it gets its own
 * result copy.
 */
fun resolveOrderPaymentResultUx(status: OrderPaymentStatusPreview): OrderPaymentResultUx = when (status) {
    // Paid and Closed share the primary label 查看订单, Pending, Paying and Unknown share 刷新结果, and
    // only Failed uses 继续恢复.
    OrderPaymentStatusPreview.Paid -> OrderPaymentResultUx(
        tagText = "完成",
        title = "支付成功，订单已生效。",
        bodyText = "现在可以直接回到订单详情或我的订单继续查看，不需要手动刷新结果。",
        primaryActionText = "查看订单",
        secondaryActionText = "回到我的订单",
    )

    OrderPaymentStatusPreview.Pending,
    OrderPaymentStatusPreview.Paying,
    -> OrderPaymentResultUx(
        tagText = "处理中",
        title = "支付结果同步中",
        bodyText = "结果可能稍有延迟，你可以先回到订单中心，系统会继续同步当前订单。",
        primaryActionText = "刷新结果",
        secondaryActionText = "回到订单",
    )

    OrderPaymentStatusPreview.Closed -> OrderPaymentResultUx(
        tagText = "已关闭",
        title = "本次支付已关闭",
        bodyText = "订单状态以订单中心为准，可返回查看是否还能重新发起支付。",
        primaryActionText = "查看订单",
        secondaryActionText = "回到订单",
    )

    OrderPaymentStatusPreview.Failed -> OrderPaymentResultUx(
        tagText = "未完成",
        title = "本次支付未完成",
        bodyText = "你可以返回订单中心重新发起支付，或继续恢复当前支付结果查看最新状态。",
        primaryActionText = "继续恢复",
        secondaryActionText = "回到订单",
    )

    // The labels match Pending/Paying because a status that cannot be confirmed can still be
    // refreshed, unlike Failed, which offers recovery.
    OrderPaymentStatusPreview.Unknown -> OrderPaymentResultUx(
        tagText = "状态待确认",
        title = "支付结果待确认",
        bodyText = "当前状态暂时无法确认，你可以刷新结果，或返回订单中心查看最新状态。",
        primaryActionText = "刷新结果",
        secondaryActionText = "回到订单",
    )
}

/**
 * Keep these codes in step with paymentStatusPreview; both read the same pay status values, and
 * any other code falls back to the unconfirmed text.
 */
fun paymentStatusText(status: Int): String = when (status) {
    // Code 2 reads 处理中 here, the same word the in-progress result copy uses as its tag, while code
    // 1 reads 待支付 even though both map to the same result copy.
    1 -> "待支付"
    2 -> "处理中"
    3 -> "支付成功"
    4 -> "已关闭"
    5 -> "支付失败"
    else -> "状态待确认"
}

/**
 * Codes 1 and 2 share one hint, and 5 has no case of its own, so a failed payment gets the same
 * hint as any unknown code.
 */
fun paymentStatusHint(status: Int): String = when (status) {
    1,
    2,
    -> "等待渠道同步"
    // Only code 3 gets a hint saying the result has reached the order center.
    3 -> "已同步到订单中心"
    4 -> "订单已关闭，请查看最新状态"
    else -> "请返回订单查看最新状态"
}
