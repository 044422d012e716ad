package com.talnovik.triptz.feature.order

val orderPaymentProvidersSample = listOf(
    OrderPaymentProviderPreview(
        key = "wechat-app",
        title = "微信支付",
        subtitle = "微信支付",
        iconUrl = "",
        selected = true,
    ),
    OrderPaymentProviderPreview(
        key = "alipay-h5",
        title = "支付宝",
        subtitle = "支付宝",
        iconUrl = "",
        selected = false,
    ),
)

/**
 * Each item id matches a detail sample below, so a list entry can be paired with its detail
 * preview.
 */
val orderCenterItemsSample = listOf(
    OrderCenterItemPreview(
        id = "order-guide-pending-1",
        type = OrderBusinessTypePreview.GuideBooking,
        resourceTitle = "林溪 · 杭州城市影像向导",
        serviceTime = "5月12日 09:00-12:00 · 3 小时",
        statusText = "待支付",
        totalAmount = "¥732",
        actionText = "继续支付",
    ),
    OrderCenterItemPreview(
        id = "order-guide-active-1",
        type = OrderBusinessTypePreview.GuideBooking,
        resourceTitle = "阿岩 · 大理轻户外向导",
        serviceTime = "5月13日 15:00-18:00 · 待服务",
        statusText = "已支付",
        totalAmount = "¥812",
        actionText = "查看详情",
    ),
    OrderCenterItemPreview(
        id = "order-membership-active-1",
        type = OrderBusinessTypePreview.Membership,
        resourceTitle = "走起 Plus 年卡",
        serviceTime = "有效期至 2027年05月10日",
        statusText = "已生效",
        totalAmount = "¥199",
        actionText = "权益详情",
    ),
)

val orderGuidePendingSample = OrderGuideDetailPreview(
    id = "order-guide-pending-1",
    orderNo = "GB20260510001",
    paymentNo = "TO20260510001",
    resourceTitle = "林溪 · 杭州城市影像向导",
    statusText = "待支付",
    remainingText = "约 14 分钟内完成",
    serviceTime = "5月12日 09:00-12:00",
    payableAmount = "¥732",
    paidAmount = "¥732",
    discountItems = listOf("精选修图包 · 1 套 · ¥168", "基础陪伴服务 · 3 小时 · ¥564"),
    canContinuePayment = true,
    canCancelBooking = false,
)

/**
 * Unlike the pending sample, paidAmount (¥560) is below payableAmount (¥812), and continued
 * payment is off while cancelling is on.
 */
val orderGuideActiveSample = OrderGuideDetailPreview(
    id = "order-guide-active-1",
    orderNo = "GB20260508018",
    paymentNo = "TO20260508018",
    resourceTitle = "阿岩 · 大理轻户外向导",
    statusText = "已支付",
    remainingText = "服务前可沟通偏好",
    serviceTime = "5月13日 15:00-18:00",
    payableAmount = "¥812",
    paidAmount = "¥560",
    discountItems = listOf("骑行补给包 · 2 人 · ¥196", "基础陪伴服务 · 3 小时 · ¥684"),
    canContinuePayment = false,
    canCancelBooking = true,
)

val orderMembershipPendingSample = OrderMembershipDetailPreview(
    id = "order-membership-pending-1",
    productName = "走起 Plus 年卡",
    statusText = "待支付",
    paymentAmount = "¥199",
    durationText = "365 天",
    benefits = listOf("不限进行中行程", "同行名额扩展", "路线导出增强"),
    paymentNo = "TO-M20260510001",
    canContinuePayment = true,
)

/**
 * Reuses the pending sample's product, price, duration and benefits, changing only id, status,
 * paymentNo and the continue-payment flag.
 */
val orderMembershipActiveSample = orderMembershipPendingSample.copy(
    id = "order-membership-active-1",
    statusText = "已生效",
    paymentNo = "TO-M20260430018",
    canContinuePayment = false,
)

/**
 * The paymentNo, title and amount match orderGuidePendingSample, so this session previews paying
 * that pending guide order.
 */
val orderPaymentSessionSample = OrderPaymentSessionPreview(
    paymentNo = "TO20260510001",
    orderNo = "PO20260510001",
    businessType = "向导预约",
    resourceTitle = "林溪 · 杭州城市影像向导",
    amount = "¥732",
    remainingText = "14 分钟",
    providers = orderPaymentProvidersSample,
)

/**
 * Here paymentNo carries the value that the session sample uses as orderNo.
 */
val orderPaymentPaidResultSample = OrderPaymentResultPreview(
    paymentNo = "PO20260510001",
    status = OrderPaymentStatusPreview.Paid,
    title = "支付成功",
    message = "已同步到订单中心",
    resourceTitle = "林溪 · 杭州城市影像向导",
    amount = "¥732",
    businessType = "向导预约",
)

/**
 * Same resource, amount and business type as the paid result, with status, title and message
 * switched to the in-progress state.
 */
val orderPaymentProcessingResultSample = orderPaymentPaidResultSample.copy(
    paymentNo = "PO20260510002",
    status = OrderPaymentStatusPreview.Paying,
    title = "处理中",
    message = "正在定位订单",
)
