package com.talnovik.triptz.feature.order

val orderPaymentProvidersSample = listOf(
    OrderPaymentProviderPreview(
        id = "wechat-app",
        name = "微信支付",
        sceneText = "微信支付",
        channelText = "",
        isDefault = true,
    ),
    OrderPaymentProviderPreview(
        id = "alipay-h5",
        name = "支付宝",
        sceneText = "支付宝",
        channelText = "",
        isDefault = false,
    ),
)

/**
 * Each item id matches a detail sample below, so a list entry can be paired with its detail
 * preview.
 */
val orderCenterItemsSample = listOf(
    OrderCenterItemPreview(
        id = "order-guide-pending-1",
        businessType = OrderBusinessTypePreview.GuideBooking,
        title = "林溪 · 杭州城市影像向导",
        subtitle = "5月12日 09:00-12:00 · 3 小时",
        statusText = "待支付",
        amountText = "¥732",
        actionText = "继续支付",
    ),
    OrderCenterItemPreview(
        id = "order-guide-active-1",
        businessType = OrderBusinessTypePreview.GuideBooking,
        title = "阿岩 · 大理轻户外向导",
        subtitle = "5月13日 15:00-18:00 · 待服务",
        statusText = "已支付",
        amountText = "¥812",
        actionText = "查看详情",
    ),
    OrderCenterItemPreview(
        id = "order-membership-active-1",
        businessType = OrderBusinessTypePreview.Membership,
        title = "走起 Plus 年卡",
        subtitle = "有效期至 2027年05月10日",
        statusText = "已生效",
        amountText = "¥199",
        actionText = "权益详情",
    ),
)

val orderGuidePendingSample = OrderGuideDetailPreview(
    id = "order-guide-pending-1",
    bookingNo = "GB20260510001",
    tradeOrderNo = "TO20260510001",
    guideName = "林溪 · 杭州城市影像向导",
    statusText = "待支付",
    statusHint = "约 14 分钟内完成",
    timeText = "5月12日 09:00-12:00",
    amountText = "¥732",
    refundableText = "¥732",
    packageLines = listOf("精选修图包 · 1 套 · ¥168", "基础陪伴服务 · 3 小时 · ¥564"),
    canPay = true,
    canAfterSale = false,
    canReview = false,
)

/**
 * Unlike the pending sample, refundableText (¥560) is below amountText (¥812), and payment is
 * off while after-sale is on.
 */
val orderGuideActiveSample = OrderGuideDetailPreview(
    id = "order-guide-active-1",
    bookingNo = "GB20260508018",
    tradeOrderNo = "TO20260508018",
    guideName = "阿岩 · 大理轻户外向导",
    statusText = "已支付",
    statusHint = "服务前可沟通偏好",
    timeText = "5月13日 15:00-18:00",
    amountText = "¥812",
    refundableText = "¥560",
    packageLines = listOf("骑行补给包 · 2 人 · ¥196", "基础陪伴服务 · 3 小时 · ¥684"),
    canPay = false,
    canAfterSale = true,
    canReview = false,
)

val orderMembershipPendingSample = OrderMembershipDetailPreview(
    id = "order-membership-pending-1",
    planName = "走起 Plus 年卡",
    statusText = "待支付",
    amountText = "¥199",
    durationText = "365 天",
    benefits = listOf("不限进行中行程", "同行名额扩展", "路线导出增强"),
    sourceOrderNo = "TO-M20260510001",
    pendingPayment = true,
)

/**
 * Reuses the pending sample's plan, price, duration and benefits, changing only id, status,
 * sourceOrderNo and the pending-payment flag.
 */
val orderMembershipActiveSample = orderMembershipPendingSample.copy(
    id = "order-membership-active-1",
    statusText = "已生效",
    sourceOrderNo = "TO-M20260430018",
    pendingPayment = false,
)

/**
 * The tradeOrderNo, subject and amount match orderGuidePendingSample, so this session previews
 * paying that pending guide order.
 */
val orderPaymentSessionSample = OrderPaymentSessionPreview(
    tradeOrderNo = "TO20260510001",
    paymentOrderNo = "PO20260510001",
    businessTypeText = "向导预约",
    subject = "林溪 · 杭州城市影像向导",
    amountText = "¥732",
    expireText = "14 分钟",
    providers = orderPaymentProvidersSample,
)

/**
 * Here orderNo carries the value that the session sample uses as paymentOrderNo.
 */
val orderPaymentPaidResultSample = OrderPaymentResultPreview(
    orderNo = "PO20260510001",
    status = OrderPaymentStatusPreview.Paid,
    statusText = "支付成功",
    statusHint = "已同步到订单中心",
    subject = "林溪 · 杭州城市影像向导",
    amountText = "¥732",
    businessTypeText = "向导预约",
)

/**
 * Same subject, amount and business type as the paid result, with status, statusText and
 * statusHint switched to the in-progress state.
 */
val orderPaymentProcessingResultSample = orderPaymentPaidResultSample.copy(
    orderNo = "PO20260510002",
    status = OrderPaymentStatusPreview.Paying,
    statusText = "处理中",
    statusHint = "正在定位订单",
)
