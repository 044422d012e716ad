// Stands in for the app's backend: the customer's trade orders (order centre list and detail) over the guide bookings and membership pay-link orders held by the other stand-ins.
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A guide booking as the order centre reads it. status: 1 待支付, 2 已支付, 3 服务中, 4 已完成, 5 已取消, 6 已退款. */
internal class GuideBookingOrder(
    val id: String,
    val bookingNo: String,
    val tradeOrderNo: String,
    val paylinkOrderNo: String,
    val userId: String,
    val guideName: String,
    val start: Instant,
    val end: Instant,
    val status: Int,
    val amount: Double,
    val refundable: Double,
    val packageLines: List<String>,
    val afterSaleLines: List<String>,
    val hasOpenAfterSale: Boolean,
    val canAfterSale: Boolean,
    val canReview: Boolean,
    val createdAt: Instant,
    val expireAt: Instant,
)

/**
 * `GET api/me/orders?keyword&segment&page&pageSize` and `GET api/me/orders/{id}`; an order's id is
 * its trade order number. Nothing is stored here: every answer is built from the current state.
 */
internal class OrderEndpoints(
    private val payments: PaymentEndpoints,
    private val guides: GuideEndpoints,
    private val membership: MembershipEndpoints,
    private val clock: Clock,
) {
    private class TradeOrder(
        val orderNo: String,
        val businessType: String,
        val badge: String,
        val title: String,
        val subtitle: String,
        val statusText: String,
        val statusHint: String,
        val segment: String,
        val amount: Double,
        val canPay: Boolean,
        val paymentOrderNo: String?,
        val paymentExpireAtUtc: String?,
        val searchText: List<String>,
        val createdAt: Instant,
        val details: JsonObjectBuilder.() -> Unit,
    )

    private val zone = ZoneId.of("Asia/Shanghai")
    private val dayFormat = DateTimeFormatter.ofPattern("M月d日 HH:mm")
    private val hourFormat = DateTimeFormatter.ofPattern("HH:mm")

    init {
        // A guide booking's pay-link order joins the payment stand-in the first time it is asked
        // for, pending unless the booking is already paid.
        payments.linkedOrder = { orderNo ->
            guides.bookingOrdersOf(null).firstOrNull { it.paylinkOrderNo == orderNo }?.let { booking ->
                payments.create(
                    payments.provider("provider-wechat"), booking.userId, "guide-booking", booking.tradeOrderNo,
                    "booking-${booking.id}", "${booking.guideName} 向导预约", booking.amount, orderNo = orderNo,
                ).also { if (booking.status != 1) it.status = 3 }
            }
        }
    }

    fun register(router: Router) {
        router.get("api/me/orders") { call ->
            val user = call.requireUser()
            val keyword = call.query("keyword")
            val segment = call.query("segment") ?: "all"
            if (segment !in Segments) badRequest("订单分类不正确")
            call.paged(
                ordersOf(user.id).filter { order ->
                    (segment == "all" || order.segment == segment) &&
                        (keyword == null || order.searchText.any { it.contains(keyword, ignoreCase = true) })
                },
            ) { it.toListJson() }
        }
        router.get("api/me/orders/{id}") { call ->
            val user = call.requireUser()
            val order = ordersOf(user.id).firstOrNull { it.orderNo == call.path("id") } ?: notFound("订单不存在")
            buildJsonObject {
                put("id", order.orderNo)
                put("orderNo", order.orderNo)
                put("businessType", order.businessType)
                put("statusText", order.statusText)
                put("statusHint", order.statusHint)
                put("amount", order.amount)
                put("currency", "CNY")
                put("canPay", order.canPay)
                put("paymentOrderNo", order.paymentOrderNo)
                put("paymentExpireAtUtc", order.paymentExpireAtUtc)
                put("business", order.businessJson())
                order.details(this)
            }
        }
    }

    private fun ordersOf(userId: String): List<TradeOrder> =
        (guides.bookingOrdersOf(userId).map { it.toTradeOrder() } + payments.ordersOf(userId).filter { it.businessType == "membership" }.map { it.toTradeOrder() })
            .sortedByDescending { it.createdAt }

    private fun GuideBookingOrder.toTradeOrder(): TradeOrder {
        val startAt = start.atZone(zone)
        val timeText = "${dayFormat.format(startAt)}-${hourFormat.format(end.atZone(zone))}"
        val pending = status == 1 && expireAt.isAfter(Instant.now(clock))
        return TradeOrder(
            orderNo = tradeOrderNo,
            businessType = "guide_booking",
            badge = "向导预约",
            title = guideName,
            subtitle = timeText,
            statusText = GuideStatusTexts.getOrElse(status - 1) { "未知状态" },
            statusHint = when (status) {
                1 -> "请在 30 分钟内完成支付"
                2 -> "服务前可沟通偏好"
                3 -> "服务进行中"
                else -> ""
            },
            segment = when {
                status == 1 -> "pending_payment"
                hasOpenAfterSale || status == 6 -> "after_sale"
                status in 2..3 -> "in_progress"
                else -> "completed"
            },
            amount = amount,
            canPay = pending,
            paymentOrderNo = paylinkOrderNo.takeIf { pending },
            paymentExpireAtUtc = expireAt.toString().takeIf { pending },
            searchText = listOf(tradeOrderNo, bookingNo, guideName),
            createdAt = createdAt,
        ) {
            put("guideBookingId", id)
            put("bookingNo", bookingNo)
            put("serviceTimeText", timeText)
            put("refundableAmount", refundable)
            put("packageLines", JsonArray(packageLines.map(::JsonPrimitive)))
            put("afterSaleLines", JsonArray(afterSaleLines.map(::JsonPrimitive)))
            put("canAfterSale", canAfterSale)
            put("canReview", canReview)
        }
    }

    /** Pay-link status 1 pending, 2 paying, 3 paid, 4 closed, 5 failed. */
    private fun PaymentEndpoints.Order.toTradeOrder(): TradeOrder {
        val plan = membership.plans.firstOrNull { it.name == subject }
        val pending = status == 1
        return TradeOrder(
            orderNo = businessNo,
            businessType = "membership",
            badge = "会员订阅",
            title = subject,
            subtitle = plan?.let { "${it.durationDays} 天" }.orEmpty(),
            statusText = MembershipStatusTexts.getOrElse(status - 1) { "未知状态" },
            statusHint = if (status == 3) "会员权益已生效" else "支付成功后会立即回写到会员状态",
            segment = if (status in 1..2) "pending_payment" else "completed",
            amount = amount,
            canPay = pending,
            paymentOrderNo = orderNo.takeIf { pending },
            paymentExpireAtUtc = expireAtUtc.takeIf { pending },
            searchText = listOf(businessNo, orderNo, subject),
            createdAt = Instant.parse(expireAtUtc).minus(Duration.ofMinutes(30)),
        ) {
            plan?.let { put("durationDays", it.durationDays) }
            put("benefits", JsonArray(plan?.benefits.orEmpty().split("、").filter { it.isNotBlank() }.map(::JsonPrimitive)))
        }
    }

    private fun TradeOrder.businessJson(): JsonObject = buildJsonObject {
        put("badgeText", badge)
        put("primaryTitle", title)
        put("secondaryText", subtitle)
        put("statusHintText", statusHint)
        put("amountText", "¥" + if (amount % 1.0 == 0.0) amount.toLong().toString() else "%.2f".format(amount))
    }

    private fun TradeOrder.toListJson(): JsonObject = buildJsonObject {
        put("id", orderNo)
        put("orderNo", orderNo)
        put("businessType", businessType)
        put("statusText", statusText)
        put("canPay", canPay)
        put("business", businessJson())
    }

    private companion object {
        val Segments = setOf("all", "pending_payment", "in_progress", "completed", "after_sale")
        val GuideStatusTexts = listOf("待支付", "已支付", "服务中", "已完成", "已取消", "已退款")
        val MembershipStatusTexts = listOf("待支付", "支付中", "已生效", "已关闭", "支付失败")
    }
}
