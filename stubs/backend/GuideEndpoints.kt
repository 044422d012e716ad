// Stands in for the app's backend: the open guide directory (list, tags, detail, availability), booking quotes,
// consultations, guide bookings and the buyer's booking actions (cancel, after-sale, review), plus the paylink providers.
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class GuideEndpoints(private val clock: Clock) {
    private class Tag(val code: String, val name: String)

    private class Package(
        val id: String,
        val name: String,
        val description: String,
        val unitCode: String,
        val unitName: String,
        val unitPrice: Double,
        val minQuantity: Double,
        val maxQuantity: Double,
        val step: Double,
    )

    private class Review(val id: String, val reviewer: String, val rating: Double, val content: String, val createdAt: String, val tagCodes: List<String>)

    /** Every guide takes bookings daily from [dayStart] to [dayEnd] in Asia/Shanghai time. */
    private class Guide(
        val id: String,
        val userId: String,
        val slug: String,
        val displayName: String,
        val bio: String,
        val regionCode: String,
        val regionName: String,
        val regionFullName: String,
        val hourlyRate: Double,
        val minHours: Int,
        val maxHours: Int,
        val leadTimeHours: Int,
        val maxPartySize: Int,
        val tags: List<Tag>,
        val level: Int,
        val packages: List<Package>,
        val reviews: List<Review>,
        val portfolio: List<String>,
        val servedCount: Int,
        val dayStart: LocalTime = LocalTime.of(9, 0),
        val dayEnd: LocalTime = LocalTime.of(17, 0),
    )

    private class AfterSale(val id: String, val no: String, val reason: String, val amount: Double, val status: Int)

    private class PackageLine(val pkg: Package, val quantity: Double) {
        val amount get() = pkg.unitPrice * quantity
    }

    /** status: 1 待支付, 2 已支付, 3 服务中, 4 已完成, 5 已取消, 6 已退款. */
    private class Booking(
        val id: String,
        val bookingNo: String,
        val guide: Guide,
        val userId: String,
        val buyerName: String,
        val start: Instant,
        val end: Instant,
        val packages: List<PackageLine>,
        val clientRequestNo: String,
        val tradeOrderNo: String,
        val paylinkOrderNo: String,
        val createdAt: Instant,
        val expireAt: Instant,
        var status: Int = 1,
        var paidAmount: Double = 0.0,
        var refundedAmount: Double = 0.0,
        val afterSales: MutableList<AfterSale> = mutableListOf(),
        var review: Review? = null,
        var reviewTagCodes: List<String> = emptyList(),
    ) {
        val hourCount get() = Duration.between(start, end).toHours().toInt()
        val baseAmount get() = guide.hourlyRate * hourCount
        val packageAmount get() = packages.sumOf { it.amount }
        val totalAmount get() = baseAmount + packageAmount
        val isActive get() = status in 1..3
    }

    private val zone = ZoneId.of("Asia/Shanghai")
    private val tags = listOf(Tag("photo", "旅拍"), Tag("culture", "人文讲解"), Tag("hiking", "徒步"), Tag("food", "美食"))
    private val guides = listOf(
        Guide(
            "5a0c1e2b-0000-4000-8000-000000000001", "guide-user-1", "lin-westlake", "林向导",
            "杭州本地人，十年西湖讲解经验，擅长人文路线与旅拍。", "330106", "西湖区", "浙江省 杭州市 西湖区",
            200.0, 2, 6, 24, 6, listOf(tags[0], tags[1]), 3,
            listOf(
                Package("7b1d0c2e-0000-4000-8000-000000000001", "旅拍精修", "每份含 10 张精修照片", "set", "份", 150.0, 0.0, 3.0, 1.0),
                Package("7b1d0c2e-0000-4000-8000-000000000002", "包车接送", "市区内往返接送", "trip", "次", 120.0, 0.0, 2.0, 1.0),
            ),
            listOf(
                Review("review-lin-1", "阿棠", 4.9, "讲解细致，拍照也很好看。", "2026-04-20T08:00:00Z", listOf("专业", "准时")),
                Review("review-lin-2", "小七", 4.7, "路线安排得很顺。", "2026-04-12T08:00:00Z", listOf("贴心")),
            ),
            listOf("westlake-1.png", "westlake-2.png"), 128,
        ),
        Guide(
            "5a0c1e2b-0000-4000-8000-000000000002", "guide-user-2", "chen-hiking", "陈山野",
            "户外领队，九溪、龙井一带徒步路线熟悉。", "330100", "杭州市", "浙江省 杭州市",
            450.0, 3, 8, 48, 10, listOf(tags[2]), 2, emptyList(), emptyList(), emptyList(), 36,
            dayStart = LocalTime.of(7, 0), dayEnd = LocalTime.of(15, 0),
        ),
        Guide(
            "5a0c1e2b-0000-4000-8000-000000000003", "wang-food", "wang-food", "王美食",
            "苏州吃货，带你逛遍平江路的小店。", "320500", "苏州市", "江苏省 苏州市",
            800.0, 2, 4, 24, 4, listOf(tags[3], tags[1]), 4, emptyList(), emptyList(), emptyList(), 64,
        ),
    )
    private val bookings = mutableListOf<Booking>()

    fun register(router: Router) {
        router.get("api/open/guides/tags") { JsonArray(tags.map { it.toJson() }) }
        router.get("api/open/guides") { call ->
            val keyword = call.query("keyword")
            val regionCode = call.query("regionCode")
            val tagCode = call.query("tagCode")
            val minRate = call.query("minHourlyRate")?.toDoubleOrNull()
            val maxRate = call.query("maxHourlyRate")?.toDoubleOrNull()
            call.paged(
                guides.filter { guide ->
                    (keyword == null || listOf(guide.displayName, guide.bio, guide.regionFullName).any { keyword in it } ||
                        guide.tags.any { keyword in it.name }) &&
                        (regionCode == null || regionContains(regionCode, guide.regionCode)) &&
                        (tagCode == null || guide.tags.any { it.code == tagCode }) &&
                        (minRate == null || guide.hourlyRate >= minRate) &&
                        (maxRate == null || guide.hourlyRate <= maxRate)
                },
            ) { it.toListJson() }
        }
        router.get("api/open/guides/{slug}") { call -> guideFor(call.path("slug")).toDetailJson() }
        router.get("api/open/guides/{slug}/availability") { call ->
            val guide = guideFor(call.path("slug"))
            val start = parseInstant(call.requireQuery("startAtUtc"), "startAtUtc")
            val end = parseInstant(call.requireQuery("endAtUtc"), "endAtUtc")
            if (!end.isAfter(start) || Duration.between(start, end).toDays() > 62) badRequest("查询时间范围不正确")
            JsonArray(availability(guide, start, end))
        }
        router.post("api/guide-bookings/quote") { call ->
            call.requireUser()
            val request = bookingRequest(call.body)
            buildJsonObject {
                put("guideProfileId", request.guide.id)
                put("startAtUtc", request.start.toString())
                put("endAtUtc", request.end.toString())
                put("hourCount", request.hourCount)
                put("baseHourlyRate", request.guide.hourlyRate)
                put("currency", "CNY")
                put("baseAmount", request.baseAmount)
                put("packageAmount", request.packageAmount)
                put("totalAmount", request.baseAmount + request.packageAmount)
                put("originalAmount", request.baseAmount + request.packageAmount)
                put("discountAmount", 0.0)
                put("packageLines", JsonArray(request.packages.map { it.toQuoteJson() }))
                put("cancellationPolicySummary", CancellationRule)
                put("afterSaleRuleSummary", AfterSaleRule)
            }
        }
        router.post("api/guide-bookings/consultation") { call ->
            val user = call.requireUser()
            val guide = guides.firstOrNull { it.id == call.body.requireString("guideProfileId") } ?: notFound("向导不存在")
            buildJsonObject {
                put("guideProfileId", guide.id)
                put("conversationId", "consult-${guide.slug}-${user.id}")
                put("clientToAccount", guide.userId)
                put("imConversationId", "im-consult-${guide.slug}-${user.id}")
            }
        }
        router.post("api/guide-bookings") { call -> createBooking(call) }
        router.get("api/me/guide-bookings") { call ->
            val user = call.requireUser()
            val status = call.queryInt("status")
            val keyword = call.query("keyword")
            call.paged(
                bookings.filter { booking ->
                    booking.userId == user.id && (status == null || booking.status == status) &&
                        (keyword == null || keyword in booking.bookingNo || keyword in booking.guide.displayName)
                }.sortedByDescending { it.createdAt },
            ) { it.toListJson() }
        }
        router.get("api/me/guide-bookings/{id}") { call -> myBooking(call).toDetailJson() }
        router.post("api/me/guide-bookings/{id}/cancel") { call ->
            val booking = myBooking(call)
            if (!booking.canCancel()) badRequest("当前预约状态不可取消")
            booking.status = 5
            booking.toDetailJson()
        }
        router.post("api/me/guide-bookings/{id}/after-sales") { call ->
            val booking = myBooking(call)
            if (!booking.canApplyAfterSale()) badRequest("当前预约状态不可申请售后")
            val reason = call.body.requireString("reason")
            val amount = call.body.number("requestedAmount") ?: badRequest("参数 requestedAmount 格式不正确")
            if (amount <= 0 || amount > booking.refundable()) badRequest("申请金额超出可退金额")
            booking.afterSales += AfterSale("after-sale-${UUID.randomUUID()}", "AS${booking.bookingNo.drop(2)}${booking.afterSales.size + 1}", reason, amount, 1)
            booking.toDetailJson()
        }
        router.post("api/me/guide-bookings/{id}/review") { call ->
            val booking = myBooking(call)
            if (!booking.canSubmitReview()) badRequest("服务完成后才能评价")
            val ratings = listOf("emotionalRating", "professionalRating", "complianceRating").map { name ->
                call.body.requireInt(name).takeIf { it in 1..5 } ?: badRequest("评分需在 1-5 之间")
            }
            val tagCodes = (call.body["tagCodes"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()
            booking.review = Review(
                "review-${booking.id}", booking.buyerName, ratings.average(), call.body.string("content") ?: "",
                Instant.now(clock).toString(), tagCodes,
            )
            booking.toDetailJson()
        }
    }

    /** Marks the booking paid, as the payment callback would; payments are never paid on their own. */
    fun markBookingPaid(bookingNo: String) {
        val booking = bookings.first { it.bookingNo == bookingNo }
        check(booking.status == 1) { "booking $bookingNo is not awaiting payment" }
        booking.status = 2
        booking.paidAmount = booking.totalAmount
    }

    /** Moves a paid or in-service booking to completed, as the guide finishing the service would. */
    fun completeBooking(bookingNo: String) {
        val booking = bookings.first { it.bookingNo == bookingNo }
        check(booking.status in 2..3) { "booking $bookingNo is not paid" }
        booking.status = 4
    }

    private class BookingRequest(val guide: Guide, val start: Instant, val end: Instant, val packages: List<PackageLine>) {
        val hourCount get() = Duration.between(start, end).toHours().toInt()
        val baseAmount get() = guide.hourlyRate * hourCount
        val packageAmount get() = packages.sumOf { it.amount }
    }

    /** The checks a quote and a booking share: whole free hours inside the guide's rules, valid package quantities. */
    private fun bookingRequest(body: JsonObject): BookingRequest {
        val guide = guides.firstOrNull { it.id == body.requireString("guideProfileId") } ?: notFound("向导不存在")
        val start = parseInstant(body.requireString("startAtUtc"), "startAtUtc")
        val end = parseInstant(body.requireString("endAtUtc"), "endAtUtc")
        val minutes = Duration.between(start, end).toMinutes()
        if (minutes <= 0 || minutes % 60 != 0L || start.epochSecond % 3600 != 0L) badRequest("预约时段需为整点连续时段")
        val hours = (minutes / 60).toInt()
        if (hours < guide.minHours || hours > guide.maxHours) badRequest("预约时长需在 ${guide.minHours}-${guide.maxHours} 小时之间")
        val free = availability(guide, start, end).all { slot -> (slot.jsonObject["isAvailable"] as JsonPrimitive).content == "true" }
        if (!free) badRequest("所选时段不可预约，请重新选择")
        val selections = (body["packageSelections"] as? JsonArray).orEmpty().map { item ->
            val obj = item.jsonObject
            val pkg = guide.packages.firstOrNull { it.id == obj.requireString("guideServicePackageId") } ?: badRequest("服务包不存在")
            val quantity = obj.number("quantity") ?: badRequest("服务包数量格式不正确")
            val steps = (quantity - pkg.minQuantity) / pkg.step
            if (quantity < pkg.minQuantity || quantity > pkg.maxQuantity || Math.abs(steps - Math.rint(steps)) > 1e-9) {
                badRequest("${pkg.name} 数量需在 ${pkg.minQuantity}-${pkg.maxQuantity} 之间")
            }
            PackageLine(pkg, quantity)
        }.filter { it.quantity > 0 }
        return BookingRequest(guide, start, end, selections)
    }

    private fun createBooking(call: Call): JsonElement {
        val user = call.requireUser()
        val clientRequestNo = call.body.requireString("clientRequestNo")
        // A repeated request number returns the booking it created instead of a second one.
        bookings.firstOrNull { it.userId == user.id && it.clientRequestNo == clientRequestNo }?.let { return it.toCheckoutJson() }
        if (call.body.string("paylinkProviderConfigId") != WechatProviderId) badRequest("支付方式不可用")
        val request = bookingRequest(call.body)
        val now = Instant.now(clock)
        val serial = "%06d".format(bookings.size + 1)
        val booking = Booking(
            UUID.randomUUID().toString(), "GB$serial", request.guide, user.id, user.displayName, request.start, request.end,
            request.packages, clientRequestNo, "TO$serial", "PL$serial", now, now.plus(Duration.ofMinutes(30)),
        )
        bookings += booking
        return booking.toCheckoutJson()
    }

    /** Hourly slots over [start, end) inside the guide's daily hours; taken, past or too-soon hours are not available. */
    private fun availability(guide: Guide, start: Instant, end: Instant): List<JsonObject> {
        val earliest = Instant.now(clock).plus(Duration.ofHours(guide.leadTimeHours.toLong()))
        val slots = mutableListOf<JsonObject>()
        var day: LocalDate = start.atZone(zone).toLocalDate()
        while (!day.atStartOfDay(zone).toInstant().isAfter(end)) {
            var hour = day.atTime(guide.dayStart).atZone(zone).toInstant()
            val dayEnd = day.atTime(guide.dayEnd).atZone(zone).toInstant()
            while (hour.isBefore(dayEnd)) {
                val next = hour.plus(Duration.ofHours(1))
                if (!hour.isBefore(start) && !next.isAfter(end)) {
                    val taken = bookings.any { it.guide === guide && it.isActive && it.start < next && hour < it.end }
                    val available = !taken && !hour.isBefore(earliest)
                    slots += buildJsonObject {
                        put("startAtUtc", hour.toString())
                        put("endAtUtc", next.toString())
                        put("isAvailable", available)
                    }
                }
                hour = next
            }
            day = day.plusDays(1)
        }
        return slots
    }

    private fun guideFor(slug: String): Guide = guides.firstOrNull { it.slug == slug } ?: notFound("向导不存在")

    private fun myBooking(call: Call): Booking {
        val user = call.requireUser()
        return bookings.firstOrNull { it.id == call.path("id") && it.userId == user.id } ?: notFound("预约不存在")
    }

    private fun Booking.refundable(): Double = (paidAmount - refundedAmount - afterSales.filter { it.status == 1 }.sumOf { it.amount }).coerceAtLeast(0.0)

    private fun Booking.canCancel() = status == 1

    private fun Booking.canApplyAfterSale() = status in 2..3 && refundable() > 0

    private fun Booking.canSubmitReview() = status == 4 && review == null

    private fun Tag.toJson() = buildJsonObject {
        put("tagCode", code)
        put("tagName", name)
    }

    private fun Package.toJson() = buildJsonObject {
        put("id", id)
        put("name", name)
        put("description", description)
        put("currency", "CNY")
        put("unitPrice", unitPrice)
        put("packageUnitDisplayName", unitName)
        put("minQuantity", minQuantity)
        put("maxQuantity", maxQuantity)
        put("quantityStep", step)
    }

    private fun PackageLine.toQuoteJson() = buildJsonObject {
        put("guideServicePackageId", pkg.id)
        put("packageName", pkg.name)
        put("packageUnitDisplayName", pkg.unitName)
        put("unitPrice", pkg.unitPrice)
        put("currency", "CNY")
        put("quantity", quantity)
        put("lineAmount", amount)
    }

    private fun Guide.rating(): Double? = reviews.takeIf { it.isNotEmpty() }?.map { it.rating }?.average()

    private fun Guide.toListJson() = buildJsonObject {
        put("id", id)
        put("slug", slug)
        put("displayName", displayName)
        put("primaryRegionName", regionName)
        put("serviceRegionCodes", buildJsonArray { add(JsonPrimitive(regionCode)) })
        put("bio", bio)
        put("currency", "CNY")
        put("baseHourlyRate", hourlyRate)
        rating()?.let { put("rating", it) }
        put("reviewCount", reviews.size)
        put("servedCount", servedCount)
        put("tags", JsonArray(tags.map { it.toJson() }))
        put("guideLevel", level)
        put("packages", JsonArray(packages.map { it.toJson() }))
    }

    private fun Guide.toDetailJson() = buildJsonObject {
        put("id", id)
        put("userId", userId)
        put("slug", slug)
        put("displayName", displayName)
        put("bio", bio)
        put("serviceRegionCodes", buildJsonArray { add(JsonPrimitive(regionCode)) })
        put("languageCodes", buildJsonArray { add(JsonPrimitive("zh-CN")) })
        put("baseHourlyRate", hourlyRate)
        put("currency", "CNY")
        put("minBookingHours", minHours)
        put("maxBookingHours", maxHours)
        put("leadTimeHours", leadTimeHours)
        put("maxPartySize", maxPartySize)
        put("timeZoneId", "Asia/Shanghai")
        put("cancellationPolicySummary", CancellationRule)
        rating()?.let { put("rating", it) }
        put("reviewCount", reviews.size)
        put("servedCount", servedCount)
        put("tags", JsonArray(tags.map { it.toJson() }))
        put("packages", JsonArray(packages.map { it.toJson() }))
        put("publicReviews", JsonArray(reviews.map { review ->
            buildJsonObject {
                put("id", review.id)
                put("reviewerDisplayName", review.reviewer)
                put("compositeRating", review.rating)
                put("content", review.content)
                put("createdAt", review.createdAt)
                put("tagCodes", JsonArray(review.tagCodes.map(::JsonPrimitive)))
            }
        }))
        put("serviceRegionsDisplay", buildJsonArray {
            add(buildJsonObject {
                put("code", regionCode)
                put("fullName", regionFullName)
            })
        })
        put("languagesDisplay", buildJsonArray {
            add(buildJsonObject {
                put("code", "zh-CN")
                put("label", "中文")
            })
        })
        put("portfolioFiles", JsonArray(portfolio.mapIndexed { index, name ->
            buildJsonObject {
                put("fileId", "$slug-portfolio-$index")
                put("originalFileName", name)
                put("contentType", "image/png")
            }
        }))
    }

    private fun Booking.toListJson() = buildJsonObject {
        commonBookingFields(this@toListJson)
        put("canAccept", false)
        put("canReject", false)
        put("canStartService", false)
    }

    private fun kotlinx.serialization.json.JsonObjectBuilder.commonBookingFields(booking: Booking) {
        put("id", booking.id)
        put("bookingNo", booking.bookingNo)
        put("guideProfileId", booking.guide.id)
        put("guideDisplayName", booking.guide.displayName)
        put("userId", booking.userId)
        put("buyerDisplayName", booking.buyerName)
        put("startAtUtc", booking.start.toString())
        put("endAtUtc", booking.end.toString())
        put("hourCount", booking.hourCount)
        put("totalAmount", booking.totalAmount)
        put("currency", "CNY")
        put("status", booking.status)
        put("confirmationStatus", if (booking.status == 1) 0 else 1)
        put("paymentStatus", if (booking.paidAmount > 0) 2 else 1)
        put("paidAmount", booking.paidAmount)
        put("refundedAmount", booking.refundedAmount)
        put("afterSaleStatus", if (booking.afterSales.any { it.status == 1 }) 1 else 0)
        put("tradeOrderNo", booking.tradeOrderNo)
        put("createdAt", booking.createdAt.toString())
    }

    private fun Booking.toDetailJson() = buildJsonObject {
        commonBookingFields(this@toDetailJson)
        put("baseHourlyRate", guide.hourlyRate)
        put("baseAmount", baseAmount)
        put("packageAmount", packageAmount)
        put("originalAmount", totalAmount)
        put("tradeOrderId", "trade-$id")
        put("afterSales", JsonArray(afterSales.map { sale ->
            buildJsonObject {
                put("id", sale.id)
                put("afterSaleNo", sale.no)
                put("reason", sale.reason)
                put("requestedAmount", sale.amount)
                put("status", sale.status)
            }
        }))
        put("packages", JsonArray(packages.mapIndexed { index, line ->
            buildJsonObject {
                put("id", "$id-package-$index")
                put("guideServicePackageId", line.pkg.id)
                put("packageName", line.pkg.name)
                put("packageUnitCode", line.pkg.unitCode)
                put("packageUnitDisplayName", line.pkg.unitName)
                put("unitPrice", line.pkg.unitPrice)
                put("currency", "CNY")
                put("quantity", line.quantity)
                put("lineAmount", line.amount)
            }
        }))
        put("refundableAmount", refundable())
        put("canCancel", canCancel())
        put("canAccept", false)
        put("canReject", false)
        put("canStartService", false)
        put("canApplyAfterSale", canApplyAfterSale())
        put("canSubmitReview", canSubmitReview())
        put("cancellationRuleSummary", CancellationRule)
        put("afterSaleRuleSummary", AfterSaleRule)
        review?.let { review ->
            put("review", buildJsonObject {
                put("compositeRating", review.rating)
                put("content", review.content)
                put("tagCodes", JsonArray(review.tagCodes.map(::JsonPrimitive)))
            })
        }
    }

    private fun Booking.toCheckoutJson() = buildJsonObject {
        put("booking", toDetailJson())
        put("tradeOrderId", "trade-$id")
        put("tradeOrderNo", tradeOrderNo)
        put("paylinkOrderId", "paylink-$id")
        put("paylinkOrderNo", paylinkOrderNo)
        put("clientActionType", "wechat_app")
        put("clientPayload", "{}")
        put("expireAtUtc", expireAt.toString())
        put("paymentAction", buildJsonObject {
            put("kind", "wechat_app")
            put("wechatApp", buildJsonObject {
                put("appId", "wx-stub")
                put("partnerId", "stub-partner")
                put("prepayId", "prepay-$paylinkOrderNo")
                put("packageValue", "Sign=WXPay")
                put("nonceStr", id.take(8))
                put("timestamp", createdAt.epochSecond.toString())
                put("sign", "stub-sign")
            })
        })
        put("recoveryTarget", buildJsonObject {
            put("primaryNo", tradeOrderNo)
            put("module", "guide-booking")
            put("displayTitle", "${guide.displayName} 向导预约")
        })
    }

    private fun parseInstant(value: String, name: String): Instant =
        runCatching { Instant.parse(value) }.getOrElse { badRequest("参数 $name 格式不正确") }

    private fun JsonObject.number(name: String): Double? = (get(name) as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    /** A code covers itself and every code below it (330100 covers 330106). */
    private fun regionContains(parent: String, child: String): Boolean = child.startsWith(parent.trimEnd('0').ifEmpty { parent })

    private companion object {
        const val WechatProviderId = "provider-wechat"
        const val CancellationRule = "待支付且未过期时可取消；取消后会释放服务时段占用。"
        const val AfterSaleRule = "支付完成后如服务边界变化，可在详情内申请售后。"
    }
}
