// Stands in for the app's backend: the pay-link provider list and pay-link orders (order, sync, payload, recovery).
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pay-link orders are created by the business areas (membership purchase) and stay pending: no
 * real provider ever answers, so only [markPaid], which only tests call, turns one paid.
 */
internal class PaymentEndpoints(private val clock: Clock, private val baseUrl: () -> String) {
    /** kind is the native action the payload carries; "link" providers answer with a pay URL. */
    class Provider(val id: String, val code: String, val name: String, val providerType: Int, val scene: Int, val channelType: Int, val kind: String, val isDefault: Boolean)

    class Order(
        val id: String,
        val orderNo: String,
        val provider: Provider,
        val userId: String,
        val businessType: String,
        val businessNo: String,
        val clientRequestNo: String,
        val subject: String,
        val amount: Double,
        val expireAtUtc: String,
        /** 1 pending, 2 paying, 3 paid, 4 closed, 5 failed. */
        var status: Int = 1,
        var paidAtUtc: String? = null,
    )

    val providers = listOf(
        Provider("provider-wechat", "wechat_app", "微信支付", 1, 2, 2, "wechat_app", true),
        Provider("provider-alipay", "alipay_app", "支付宝", 2, 2, 2, "alipay_app", false),
        Provider("provider-h5", "paylink_h5", "网页支付", 3, 3, 3, "link", false),
    )
    private val orders = mutableListOf<Order>()

    fun provider(id: String): Provider = providers.firstOrNull { it.id == id } ?: badRequest("支付方式不可用")

    fun create(
        provider: Provider, userId: String, businessType: String, businessNo: String, clientRequestNo: String, subject: String, amount: Double,
        orderNo: String = "PL" + UUID.randomUUID().toString().replace("-", "").take(16).uppercase(),
    ): Order =
        Order(
            id = UUID.randomUUID().toString(),
            orderNo = orderNo,
            provider = provider,
            userId = userId,
            businessType = businessType,
            businessNo = businessNo,
            clientRequestNo = clientRequestNo,
            subject = subject,
            amount = amount,
            expireAtUtc = clock.instant().plus(Duration.ofMinutes(30)).toString(),
        ).also(orders::add)

    /** Pay-link orders another area holds by number (guide bookings); looked up once, then kept here. */
    var linkedOrder: (String) -> Order? = { null }

    fun order(orderNo: String): Order? = orders.firstOrNull { it.orderNo == orderNo } ?: linkedOrder(orderNo)

    fun ordersOf(userId: String): List<Order> = orders.filter { it.userId == userId }

    fun markPaid(orderNo: String) {
        val order = order(orderNo) ?: notFound("支付订单不存在")
        order.status = 3
        order.paidAtUtc = clock.instant().toString()
    }

    fun register(router: Router) {
        router.get("api/open/paylink/providers") { call ->
            call.requireQuery("terminal")
            buildJsonArray { providers.forEach { add(it.toJson()) } }
        }
        router.get("api/open/paylink/orders/{orderNo}") { call -> find(call).toDetailJson() }
        // Nothing to sync with: the order answers as it stands.
        router.post("api/open/paylink/orders/{orderNo}/sync") { call -> find(call).toDetailJson() }
        router.get("api/open/paylink/orders/{orderNo}/payload") { call -> find(call).toPayloadJson() }
        router.get("api/open/paylink/orders/{orderNo}/recovery") { call ->
            val order = find(call)
            buildJsonObject {
                put("paymentOrderNo", order.orderNo)
                put("tradeOrderNo", order.businessNo)
                put("status", order.status)
                put("paymentAction", order.nativeAction())
                put("recoveryTarget", order.recoveryTarget())
                put("expireAtUtc", order.expireAtUtc)
            }
        }
    }

    private fun find(call: Call): Order = order(call.path("orderNo")) ?: notFound("支付订单不存在")

    fun Order.clientPayload(): String = if (provider.kind == "link") "${baseUrl()}pay/h5/$orderNo" else ""

    fun Order.nativeAction(): JsonObject = buildJsonObject {
        put("kind", provider.kind)
        when (provider.kind) {
            "wechat_app" -> put("wechatApp", buildJsonObject {
                // Every field but prepayId, nonceStr and timestamp is a fixed value, and sign is
                // not computed from the others. WeChat Pay's app payment request instead carries a
                // signature the merchant server computes over these fields, so this payload
                // matches no payment WeChat Pay would accept.
                put("appId", "wx-stub-app")
                put("partnerId", "stub-partner")
                put("prepayId", "prepay-$orderNo")
                put("packageValue", "Sign=WXPay")
                put("nonceStr", id.take(8))
                put("timestamp", clock.instant().epochSecond.toString())
                put("sign", "stub-sign")
            })
            "alipay_app" -> put("alipayApp", buildJsonObject { put("orderString", "out_trade_no=$orderNo&total_amount=$amount") })
        }
    }

    fun Order.recoveryTarget(): JsonObject = buildJsonObject {
        put("primaryNo", businessNo)
        put("module", businessType)
        put("displayTitle", subject)
    }

    private fun Order.toPayloadJson(): JsonObject = buildJsonObject {
        put("orderNo", orderNo)
        put("status", status)
        put("clientActionType", if (provider.kind == "link") "redirect" else "native")
        put("clientPayload", clientPayload())
        put("expireAtUtc", expireAtUtc)
        put("paymentAction", nativeAction())
        put("recoveryTarget", recoveryTarget())
    }

    private fun Order.toDetailJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("orderNo", orderNo)
        put("paymentProviderConfigId", provider.id)
        put("providerConfigCode", provider.code)
        put("providerType", provider.providerType)
        put("businessType", businessType)
        put("businessId", businessNo)
        put("clientRequestNo", clientRequestNo)
        put("subject", subject)
        put("amount", amount)
        put("refundedAmount", 0.0)
        put("currency", "CNY")
        put("scene", provider.scene)
        put("channelType", provider.channelType)
        put("status", status)
        put("expireAtUtc", expireAtUtc)
        put("paidAtUtc", paidAtUtc)
    }

    private fun Provider.toJson(): JsonElement = buildJsonObject {
        put("id", id)
        put("code", code)
        put("name", name)
        put("providerType", providerType)
        put("scene", scene)
        put("channelType", channelType)
        put("isDefault", isDefault)
    }
}
