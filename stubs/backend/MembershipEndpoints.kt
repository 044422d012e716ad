// Stands in for the app's backend: membership plans, the signed-in user's membership and its purchase through a pay-link order.
package com.talnovik.triptz.stubs.backend

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A membership is active once one of the user's membership pay-link orders is paid. */
internal class MembershipEndpoints(private val payments: PaymentEndpoints) {
    class Plan(val id: String, val code: String, val level: Int, val name: String, val price: Double, val durationDays: Int, val benefits: String)

    val plans = listOf(
        Plan("plan-month", "monthly", 1, "月度会员", 30.0, 30, "专属向导优惠、优先客服、行程无限收藏"),
        Plan("plan-year", "yearly", 2, "年度会员", 298.0, 365, "月度会员全部权益，外加年度专属活动"),
    )

    fun register(router: Router) {
        router.get("api/open/memberships/plans") { buildJsonArray { plans.forEach { add(it.toJson()) } } }
        router.get("api/me/membership") { call ->
            val user = call.requireUser()
            buildJsonObject {
                put("isActive", payments.ordersOf(user.id).any { it.businessType == "membership" && it.status == 3 })
            }
        }
        router.post("api/me/membership/purchase") { call ->
            val user = call.requireUser()
            val plan = plans.firstOrNull { it.id == call.body.requireString("membershipPlanId") } ?: badRequest("会员方案不存在")
            val provider = payments.provider(call.body.requireString("paylinkProviderConfigId"))
            val tradeOrderNo = "MO" + UUID.randomUUID().toString().replace("-", "").take(14).uppercase()
            val order = payments.create(
                provider = provider,
                userId = user.id,
                businessType = "membership",
                businessNo = tradeOrderNo,
                clientRequestNo = call.body.requireString("clientRequestNo"),
                subject = plan.name,
                amount = plan.price,
            )
            with(payments) {
                buildJsonObject {
                    put("tradeOrderId", UUID.nameUUIDFromBytes(tradeOrderNo.encodeToByteArray()).toString())
                    put("tradeOrderNo", tradeOrderNo)
                    put("paylinkOrderId", order.id)
                    put("paylinkOrderNo", order.orderNo)
                    put("clientActionType", if (provider.kind == "link") "redirect" else "native")
                    put("clientPayload", order.clientPayload())
                    put("expireAtUtc", order.expireAtUtc)
                    put("paymentAction", order.nativeAction())
                    put("recoveryTarget", order.recoveryTarget())
                    put("membershipPlanSnapshot", plan.toJson())
                }
            }
        }
    }

    private fun Plan.toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("code", code)
        put("level", level)
        put("name", name)
        put("price", price)
        put("durationDays", durationDays)
        put("benefitsDescription", benefits)
    }
}
