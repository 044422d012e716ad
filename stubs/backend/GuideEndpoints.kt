// Stands in for the app's backend: the open guide directory (list, tags, detail, availability), booking quotes,
// consultations, guide bookings and the buyer's booking actions (cancel, after-sale, review), plus the paylink providers;
// and the guide side: application, the guide's profile and wallet, and the provider's booking actions.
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
        val templateId: String = "",
        val remark: String? = null,
    )

    private class Review(val id: String, val reviewer: String, val rating: Double, val content: String, val createdAt: String, val tagCodes: List<String>, val attachmentFileIds: List<String> = emptyList())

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
        var packages: List<Package>,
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
        /** 0 待确认, 1 已接单, 2 已拒绝 (set by the guide side). */
        var confirmationStatus: Int = 0,
        /** null 未开始, 2 进行中, 3 已完成 (set by the guide side). */
        var fulfillmentStatus: Int? = null,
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

    /** Opens a chat between the members in the message state (BackendStub sets MessageEndpoints.openConversation). */
    var openConversation: (id: String, memberIds: List<String>, peerName: String, businessLabel: String) -> Unit = { _, _, _, _ -> }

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
            val imConversationId = "im-consult-${guide.slug}-${user.id}"
            openConversation(imConversationId, listOf(user.id, guide.chatUserId()), guide.displayName, "预约前咨询")
            buildJsonObject {
                put("guideProfileId", guide.id)
                put("conversationId", "consult-${guide.slug}-${user.id}")
                put("clientToAccount", guide.userId)
                put("imConversationId", imConversationId)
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
            // Each photo must be the buyer's own upload to the review slot.
            val attachmentFileIds = (call.body["attachmentFileIds"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()
            if (attachmentFileIds.any { assets[it]?.let { asset -> asset.userId == booking.userId && asset.slot == "review-attachment" } != true }) badRequest("评价照片不存在")
            booking.review = Review(
                "review-${booking.id}", booking.buyerName, ratings.average(), call.body.string("content") ?: "",
                Instant.now(clock).toString(), tagCodes, attachmentFileIds,
            )
            booking.toDetailJson()
        }
        registerGuideSide(router)
    }

    /** Marks the booking paid, as the payment callback would; payments are never paid on their own. */
    /** The user's own guide bookings, as a trip's guide-booking references show them. */
    fun tripReferenceBookings(userId: String, scope: String?): List<JsonObject> = bookings.filter { it.userId == userId }.map { booking ->
        buildJsonObject {
            put("guideBookingId", booking.id); put("buyerUserId", booking.userId); put("bookingNo", booking.bookingNo)
            put("guideDisplayName", booking.guide.displayName); put("startAtUtc", booking.start.toString()); put("endAtUtc", booking.end.toString())
            put("totalAmount", booking.totalAmount); put("bookingStatus", booking.status); put("tradeOrderNo", booking.tradeOrderNo)
        }
    }

    fun markBookingPaid(bookingNo: String) {
        val booking = bookings.first { it.bookingNo == bookingNo }
        check(booking.status == 1) { "booking $bookingNo is not awaiting payment" }
        booking.status = 2
        booking.paidAmount = booking.totalAmount
    }

    /** The user's bookings (everyone's for a null user) as trade orders, for [OrderEndpoints]. */
    fun bookingOrdersOf(userId: String?): List<GuideBookingOrder> = bookings.filter { userId == null || it.userId == userId }.map { booking ->
        GuideBookingOrder(
            booking.id, booking.bookingNo, booking.tradeOrderNo, booking.paylinkOrderNo, booking.userId, booking.guide.displayName,
            booking.start, booking.end, booking.status, booking.totalAmount, booking.refundable(),
            booking.packages.map { "${it.pkg.name} · ${it.quantity.toInt()} ${it.pkg.unitName} · ¥${it.amount.toInt()}" },
            booking.afterSales.map { "${it.no} · ${it.reason} · ¥${it.amount.toInt()}" },
            booking.afterSales.any { it.status == 1 }, booking.canApplyAfterSale(), booking.canSubmitReview(), booking.createdAt, booking.expireAt,
        )
    }

    /** The file names of the photos sent with booking [bookingNo]'s review. */
    fun reviewAttachmentNames(bookingNo: String): List<String> =
        bookings.first { it.bookingNo == bookingNo }.review?.attachmentFileIds.orEmpty().map { assets.getValue(it).fileName }

    /** Moves a paid or in-service booking to completed, as the guide finishing the service would. */
    fun completeBooking(bookingNo: String) {
        val booking = bookings.first { it.bookingNo == bookingNo }
        check(booking.status in 2..3) { "booking $bookingNo is not paid" }
        booking.status = 4
        booking.fulfillmentStatus = 3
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
        openConversation("im-booking-${booking.bookingNo}", listOf(user.id, request.guide.chatUserId()), request.guide.displayName, "向导预约 ${booking.bookingNo}")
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
        put("languageCodes", buildJsonArray { add(JsonPrimitive("mandarin")) })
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
                put("code", "mandarin")
                put("label", "普通话")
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
        put("confirmationStatus", booking.confirmationStatus)
        booking.fulfillmentStatus?.let { put("fulfillmentStatus", it) }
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
        put("imConversationId", "im-booking-$bookingNo")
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
        // The WeChat app-pay fields are fixed here, including sign "stub-sign". Real WeChat Pay
        // app parameters carry a signature computed over the other fields.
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

    // ---------------------------------------------------------------------------------------------
    // Guide side: the guide application, the guide's own profile and wallet, and the provider's
    // booking actions (accept, reject, start, complete). A user becomes the provider of a directory
    // guide when the platform approves the application ([approveGuideApplication]); both sides then
    // read and move the same [bookings].
    // ---------------------------------------------------------------------------------------------

    private class GuideAsset(val id: String, val userId: String, val slot: String, val fileName: String, val contentType: String)

    private class Application(
        val id: String,
        val userId: String,
        val userName: String,
        val body: JsonObject,
        val createdAt: Instant,
        var status: Int = 1,
        var reviewRemark: String? = null,
        var guideSlug: String? = null,
    )

    private val languageOptions = listOf("mandarin" to "普通话", "cantonese" to "粤语", "english" to "英语", "japanese" to "日语")
    private val uploadSlots = mapOf(
        "application-avatar" to 1,
        "review-attachment" to 9,
        "application-identity-document" to 2,
        "application-criminal-record-document" to 1,
        "application-portfolio" to 9,
        "qualification-evidence" to 5,
    )
    private val assets = mutableMapOf<String, GuideAsset>()
    private val applications = mutableMapOf<String, Application>()

    /** The platform's review: approves [userId]'s application and makes them the provider of guide [slug]. */
    fun approveGuideApplication(userId: String, slug: String) {
        val application = applications.getValue(userId)
        guideFor(slug)
        application.status = 2
        application.guideSlug = slug
    }

    /** The user who answers for [this] guide in chats: the approved applicant, else the seed account. */
    private fun Guide.chatUserId(): String = applications.values.firstOrNull { it.status == 2 && it.guideSlug == slug }?.userId ?: userId

    private fun myGuide(call: Call): Guide {
        val user = call.requireUser()
        val slug = applications[user.id]?.takeIf { it.status == 2 }?.guideSlug ?: notFound("尚未开通向导身份")
        return guideFor(slug)
    }

    private fun providerBooking(call: Call): Booking {
        val guide = myGuide(call)
        val booking = bookings.firstOrNull { it.id == call.path("id") && it.guide.id == guide.id } ?: notFound("订单不存在")
        // The guide joins the booking's chat, made when the booking was.
        openConversation("im-booking-${booking.bookingNo}", listOf(booking.userId, call.requireUser().id), guide.displayName, "向导预约 ${booking.bookingNo}")
        return booking
    }

    private fun registerGuideSide(router: Router) {
        registerGuideCalendar(router)
        registerGuidePackages(router)
        registerGuideQualifications(router)
        registerGuideWallet(router)
        router.get("api/guide-support/options") {
            buildJsonObject {
                put("languages", JsonArray(languageOptions.map { (code, name) ->
                    buildJsonObject {
                        put("code", code)
                        put("displayName", name)
                    }
                }))
            }
        }
        router.get("api/guide-support/upload-contracts") {
            buildJsonObject {
                put("contracts", JsonArray(uploadSlots.map { (slot, max) ->
                    buildJsonObject {
                        put("slot", slot)
                        put("maxFileCount", max)
                    }
                }))
            }
        }
        router.post("api/me/guide/assets/upload") { call ->
            val user = call.requireUser()
            val slot = call.multipartFile("slot")?.bytes?.decodeToString()?.trim() ?: badRequest("缺少参数 slot")
            if (slot !in uploadSlots) badRequest("上传位置不正确")
            val file = call.multipartFile("file") ?: badRequest("缺少文件")
            if (file.bytes.isEmpty()) badRequest("文件为空")
            val asset = GuideAsset("guide-asset-${UUID.randomUUID()}", user.id, slot, file.fileName, file.contentType)
            assets[asset.id] = asset
            asset.toJson()
        }
        router.post("api/me/guide-application") { call ->
            val user = call.requireUser()
            val existing = applications[user.id]
            if (existing != null && existing.status != 3) badRequest("已有进行中的申请")
            val body = call.body
            if (body.requireString("displayName").isBlank() || body.requireString("bio").isBlank()) badRequest("请填写名称和简介")
            if (!Regex("^1\\d{10}$").matches(body.requireString("contactPhone"))) badRequest("联系电话格式不正确")
            if ((body["serviceRegionCodes"] as? JsonArray).isNullOrEmpty()) badRequest("请至少选择 1 个服务地区")
            if ((body["languageCodes"] as? JsonArray).isNullOrEmpty()) badRequest("请至少选择 1 种服务语言")
            // Every referenced file must be this user's upload for the matching slot.
            fun files(name: String, slot: String, required: Boolean) {
                val ids = (body[name] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
                if (required && ids.isEmpty()) badRequest("请上传必需的证明材料")
                if (ids.any { assets[it]?.let { asset -> asset.userId == user.id && asset.slot == slot } != true }) badRequest("材料文件不存在")
            }
            files("identityDocumentFileIds", "application-identity-document", true)
            files("criminalRecordDocumentFileIds", "application-criminal-record-document", true)
            files("portfolioFileIds", "application-portfolio", false)
            val application = Application("guide-application-${UUID.randomUUID()}", user.id, user.displayName, body, Instant.now(clock))
            applications[user.id] = application
            JsonPrimitive(application.id)
        }
        router.get("api/me/guide-application") { call -> applications[call.requireUser().id]?.toJson() }
        router.put("api/me/guide/profile") { call ->
            val guide = myGuide(call)
            val body = call.body
            if (body.requireString("displayName").isBlank() || body.requireString("bio").isBlank()) badRequest("请填写名称和简介")
            if (body.requireInt("minBookingHours") > body.requireInt("maxBookingHours")) badRequest("最长小时不能小于最短小时")
            if (body.requireStringList("serviceRegionCodes").isEmpty()) badRequest("请至少选择 1 个服务地区")
            profileEdits[guide.id] = body
            null
        }
        router.get("api/me/guide/profile") { call ->
            val guide = myGuide(call)
            val application = applications.getValue(call.requireUser().id)
            // Saved edits replace the directory's values field by field.
            JsonObject(guide.toDetailJson() + profileEdits[guide.id].orEmpty() + buildJsonObject {
                put("userId", application.userId)
                put("userName", application.userName)
                put("status", 1)
                put("isBlacklisted", false)
                put("createdAt", application.createdAt.toString())
                put("createdBy", application.userId)
            })
        }
        router.get("api/me/guide/wallet") { call ->
            val guide = myGuide(call)
            val mine = bookings.filter { it.guide.id == guide.id }
            val settled = mine.filter { it.status == 4 }
            buildJsonObject {
                put("availableBalance", settled.sumOf { it.paidAmount - it.refundedAmount } - withdrawals[guide.id].orEmpty().sumOf { it.amount })
                put("pendingIncome", mine.filter { it.status in 2..3 }.sumOf { it.paidAmount })
                put("accounts", JsonArray(withdrawalAccounts[guide.id].orEmpty().map { it.toJson() }))
                put("recentLedgers", JsonArray(settled.map { booking ->
                    buildJsonObject {
                        put("id", "ledger-${booking.id}")
                        put("createdAt", booking.end.toString())
                        put("remark", "预约 ${booking.bookingNo} 服务收入")
                        put("referenceType", "guide-booking")
                        put("amount", booking.paidAmount - booking.refundedAmount)
                    }
                }))
            }
        }
        router.get("api/me/guide/bookings") { call ->
            val guide = myGuide(call)
            val status = call.queryInt("status")
            val confirmation = call.queryInt("confirmationStatus")
            // Bookings still awaiting payment are the buyer's business and stay hidden from the guide.
            call.paged(
                bookings.filter {
                    it.guide.id == guide.id && it.status != 1 && (status == null || it.status == status) &&
                        (confirmation == null || it.confirmationStatus == confirmation)
                }.sortedByDescending { it.createdAt },
            ) { it.withProviderActions(it.toListJson()) }
        }
        router.get("api/me/guide/bookings/{id}") { call -> providerBooking(call).let { it.withProviderActions(it.toDetailJson()) } }
        router.post("api/me/guide/bookings/{id}/accept") { call ->
            val booking = providerBooking(call)
            if (!booking.canAccept()) badRequest("当前订单不可接单")
            booking.confirmationStatus = 1
            booking.withProviderActions(booking.toDetailJson())
        }
        router.post("api/me/guide/bookings/{id}/reject") { call ->
            val booking = providerBooking(call)
            if (!booking.canAccept()) badRequest("当前订单不可拒绝")
            if (call.body.requireString("reason").isBlank()) badRequest("请填写拒绝原因")
            // A rejected paid booking is refunded in full.
            booking.confirmationStatus = 2
            booking.refundedAmount = booking.paidAmount
            booking.status = 6
            booking.withProviderActions(booking.toDetailJson())
        }
        router.post("api/me/guide/bookings/{id}/service/start") { call ->
            val booking = providerBooking(call)
            if (!booking.canStartService()) badRequest("请先接单后再开始服务")
            booking.status = 3
            booking.fulfillmentStatus = 2
            booking.withProviderActions(booking.toDetailJson())
        }
        router.post("api/me/guide/bookings/{id}/service/complete") { call ->
            val booking = providerBooking(call)
            if (booking.fulfillmentStatus != 2) badRequest("服务尚未开始")
            booking.status = 4
            booking.fulfillmentStatus = 3
            booking.withProviderActions(booking.toDetailJson())
        }
    }

    /** Availability rules by guide id: scope 1 weekly by weekday mask, scope 2 one date; action 1 open, 2 blocked. */
    private val calendarRules = mutableMapOf<String, MutableList<JsonObject>>()

    /** The guide's own profile edits by guide id, as last saved. */
    private val profileEdits = mutableMapOf<String, JsonObject>()

    private fun registerGuideCalendar(router: Router) {
        router.get("api/me/guide/calendar") { call -> JsonArray(calendarRules[myGuide(call).id].orEmpty()) }
        router.post("api/me/guide/calendar") { call ->
            val rules = calendarRules.getOrPut(myGuide(call).id) { mutableListOf() }
            val body = call.body
            val scope = body.requireInt("ruleScope")
            val action = body.requireInt("action")
            val start = body.requireInt("startHour")
            val end = body.requireInt("endHour")
            if (start !in 0..23 || end !in 1..24 || end <= start) badRequest("结束小时必须晚于开始小时")
            if (action !in 1..2) badRequest("规则动作不正确")
            val mask = (body["weekdayMask"] as? JsonPrimitive)?.intOrNull
            val date = body.string("date")
            when (scope) {
                1 -> if (mask == null || mask !in 1..127) badRequest("请至少选择一个可预约星期")
                2 -> if (date == null || runCatching { LocalDate.parse(date) }.isFailure) badRequest("日期格式不正确")
                else -> badRequest("规则范围不正确")
            }
            val id = body.string("id")?.also { existing -> if (rules.none { it.requireString("id") == existing }) notFound("规则不存在") }
                ?: "calendar-rule-${UUID.randomUUID()}"
            val rule = buildJsonObject {
                put("id", id)
                put("ruleScope", scope)
                put("action", action)
                if (scope == 1) put("weekdayMask", mask) else put("date", date)
                put("startHour", start)
                put("endHour", end)
                put("priority", body.requireInt("priority"))
            }
            val index = rules.indexOfFirst { it.requireString("id") == id }
            if (index >= 0) rules[index] = rule else rules += rule
            JsonPrimitive(id)
        }
        router.delete("api/me/guide/calendar/{id}") { call ->
            val rules = calendarRules[myGuide(call).id].orEmpty().toMutableList()
            if (!rules.removeIf { it.requireString("id") == call.path("id") }) notFound("规则不存在")
            calendarRules[myGuide(call).id] = rules
            null
        }
    }

    /** Package templates (id, name, description) and billing units (code, name, min, max, step) a guide builds packages from. */
    private val packageTemplates = listOf(
        Triple("template-photo", "旅拍精修", "每份含 10 张精修照片"),
        Triple("template-car", "包车接送", "市区内往返接送"),
        Triple("template-booking", "预约协助", "代订景点门票与餐厅"),
    )
    private val packageUnits = listOf(Triple("set", "份", 0.0 to 3.0), Triple("trip", "次", 0.0 to 2.0), Triple("hour", "小时", 1.0 to 8.0))

    /** The guide's own packages join the directory guide's, so the public detail shows them and bookings take them. */
    private fun registerGuidePackages(router: Router) {
        router.get("api/me/guide/packages/template-options") {
            JsonArray(packageTemplates.map { (id, name, _) -> buildJsonObject { put("id", id); put("name", name) } })
        }
        router.get("api/me/guide/packages/unit-options") {
            JsonArray(packageUnits.mapIndexed { index, (code, name, range) ->
                buildJsonObject {
                    put("id", "unit-$code"); put("code", code); put("name", name); put("displayName", name)
                    put("quantityStep", 1.0); put("minQuantity", range.first); put("maxQuantity", range.second)
                    put("sort", index + 1); put("status", 1)
                }
            })
        }
        router.get("api/me/guide/packages") { call ->
            JsonArray(myGuide(call).packages.map { pkg ->
                JsonObject(pkg.toJson() + buildJsonObject {
                    put("templateId", pkg.templateId); put("packageUnitCode", pkg.unitCode); pkg.remark?.let { put("remark", it) }
                })
            })
        }
        router.post("api/me/guide/packages") { call ->
            val guide = myGuide(call)
            // Numbered on from the seeded packages: a GUID, as the app offers only GUID packages on a booking.
            val pkg = packageFrom(call.body, "7b1d0c2e-0000-4000-8000-%012d".format(guides.sumOf { it.packages.size } + 1))
            guide.packages += pkg
            JsonPrimitive(pkg.id)
        }
        router.put("api/me/guide/packages/{id}") { call ->
            val guide = myGuide(call)
            val id = call.path("id")
            if (guide.packages.none { it.id == id }) notFound("服务包不存在")
            val pkg = packageFrom(call.body, id)
            guide.packages = guide.packages.map { if (it.id == id) pkg else it }
            null
        }
    }

    private fun packageFrom(body: JsonObject, id: String): Package {
        val (templateId, name, description) = packageTemplates.firstOrNull { it.first == body.requireString("templateId") } ?: badRequest("请选择服务类型")
        val unit = packageUnits.firstOrNull { it.first == body.requireString("packageUnitCode") } ?: badRequest("计费单位不存在")
        val price = body.number("unitPrice") ?: badRequest("请填写有效单价")
        val min = body.number("minQuantity") ?: badRequest("请填写有效最小数量")
        val max = body.number("maxQuantity") ?: badRequest("请填写有效最大数量")
        val step = body.number("quantityStep") ?: 1.0
        if (price <= 0) badRequest("单价需大于 0")
        if (min < 0 || max < min || step <= 0) badRequest("最大数量不能小于最小数量")
        return Package(id, name, description, unit.first, unit.second, price, min, max, step, templateId, body.string("remark"))
    }

    private class QualificationDefinition(val id: String, val code: String, val name: String, val description: String, val tagCode: String, val tagName: String, val requiresExpiry: Boolean)

    private val qualificationDefinitions = listOf(
        QualificationDefinition("qualification-photographer", "photographer", "认证摄影师", "提交摄影作品集或摄影师资格证明", "photo", "旅拍", false),
        QualificationDefinition("qualification-first-aid", "first-aid", "急救证书", "红十字会急救员证书，需填写有效期", "first-aid", "急救", true),
    )

    /** Qualification applications by guide id; they wait for the platform's review (status 1). */
    private val qualificationApplications = mutableMapOf<String, MutableList<JsonObject>>()

    private fun registerGuideQualifications(router: Router) {
        router.get("api/me/guide/qualifications/definitions") { call ->
            myGuide(call)
            JsonArray(qualificationDefinitions.map { definition ->
                buildJsonObject {
                    put("id", definition.id); put("code", definition.code); put("name", definition.name)
                    put("description", definition.description); put("tagCode", definition.tagCode); put("tagName", definition.tagName)
                    put("tagColor", "#0FA968"); put("requiresExpiry", definition.requiresExpiry); put("status", 1)
                }
            })
        }
        router.get("api/me/guide/qualifications") { call ->
            buildJsonObject {
                put("grants", JsonArray(emptyList()))
                put("applications", JsonArray(qualificationApplications[myGuide(call).id].orEmpty().reversed()))
            }
        }
        router.post("api/me/guide/qualifications") { call ->
            val user = call.requireUser()
            val mine = qualificationApplications.getOrPut(myGuide(call).id) { mutableListOf() }
            val definition = qualificationDefinitions.firstOrNull { it.id == call.body.requireString("guideQualificationDefinitionId") } ?: notFound("资质不存在")
            if (mine.any { it.requireString("guideQualificationDefinitionId") == definition.id && it.requireInt("status") == 1 }) badRequest("该资质已在审核中")
            val evidence = (call.body["evidenceFileIds"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
            if (evidence.any { assets[it]?.let { asset -> asset.userId == user.id && asset.slot == "qualification-evidence" } != true }) badRequest("材料文件不存在")
            val expiresAt = call.body.string("expiresAtUtc")
            if (definition.requiresExpiry && expiresAt == null) badRequest("请填写有效期")
            val id = "guide-qualification-application-${UUID.randomUUID()}"
            mine += buildJsonObject {
                put("id", id); put("guideQualificationDefinitionId", definition.id); put("definitionCode", definition.code)
                put("definitionName", definition.name); put("status", 1); put("requiresExpiry", definition.requiresExpiry)
                expiresAt?.let { put("expiresAtUtc", it) }
                put("evidenceFileIds", JsonArray(evidence.map(::JsonPrimitive)))
                put("evidenceFiles", JsonArray(evidence.map { assets.getValue(it).toJson() }))
                put("createdAt", Instant.now(clock).toString())
            }
            JsonPrimitive(id)
        }
    }

    private class WithdrawalAccount(val id: String, val name: String, val masked: String, var status: Int = 1, var isDefault: Boolean = false)

    private class Withdrawal(
        val id: String, val no: String, val accountName: String, val masked: String, val amount: Double,
        val clientRequestId: String, val createdAt: Instant, val remark: String?, val status: Int = 1,
    )

    /** WeChat service-account binding by guide id: 1 once a QR code is out, 2 once followed (refresh moves 1 to 2). */
    private val wechatBindings = mutableMapOf<String, Int>()
    private val withdrawalAccounts = mutableMapOf<String, MutableList<WithdrawalAccount>>()
    private val withdrawals = mutableMapOf<String, MutableList<Withdrawal>>()

    private fun registerGuideWallet(router: Router) {
        router.get("api/me/guide/wechat-binding") { call -> bindingStatus(myGuide(call)) }
        router.post("api/me/guide/wechat-binding/qr-code") { call ->
            val guide = myGuide(call)
            wechatBindings[guide.id] = maxOf(wechatBindings[guide.id] ?: 0, 1)
            buildJsonObject {
                put("intentId", "wechat-intent-${UUID.randomUUID()}")
                put("qrCodeUrl", "https://mp.weixin.qq.com/stub-qr/${guide.slug}")
                put("expiresAtUtc", Instant.now(clock).plus(Duration.ofMinutes(10)).toString())
                put("bindingStatus", bindingStatus(guide))
            }
        }
        // Following the account (after the QR code) binds it and opens its WeChat change account for withdrawals.
        router.post("api/me/guide/wechat-binding/refresh") { call ->
            val guide = myGuide(call)
            if ((wechatBindings[guide.id] ?: 0) >= 1) {
                wechatBindings[guide.id] = 2
                val accounts = withdrawalAccounts.getOrPut(guide.id) { mutableListOf() }
                if (accounts.isEmpty()) accounts += WithdrawalAccount("guide-withdrawal-account-${UUID.randomUUID()}", "微信零钱", "wx***${guide.id.takeLast(4)}")
            }
            null
        }
        router.get("api/me/guide/withdrawals") { call ->
            val status = call.queryInt("status")
            call.paged(withdrawals[myGuide(call).id].orEmpty().filter { status == null || it.status == status }.reversed()) { it.toJson() }
        }
        router.get("api/me/guide/withdrawals/{id}") { call ->
            withdrawals[myGuide(call).id].orEmpty().firstOrNull { it.id == call.path("id") }?.toJson() ?: notFound("提现单不存在")
        }
        router.post("api/me/guide/withdrawals") { call ->
            val guide = myGuide(call)
            val mine = withdrawals.getOrPut(guide.id) { mutableListOf() }
            val clientRequestId = call.body.requireString("clientRequestId")
            // A repeated request id returns the withdrawal it made.
            mine.firstOrNull { it.clientRequestId == clientRequestId }?.let { return@post JsonPrimitive(it.id) }
            val account = withdrawalAccount(call, call.body.requireString("guideWithdrawalAccountId"))
            if (account.status != 1) badRequest("提现账户已停用")
            val amount = call.body.number("amount") ?: badRequest("参数 amount 格式不正确")
            val available = bookings.filter { it.guide.id == guide.id && it.status == 4 }.sumOf { it.paidAmount - it.refundedAmount } - mine.sumOf { it.amount }
            if (amount <= 0 || amount > available) badRequest("提现金额超出可提现余额")
            val withdrawal = Withdrawal(
                "guide-withdrawal-${UUID.randomUUID()}", "WD%06d".format(mine.size + 1), account.name, account.masked, amount,
                clientRequestId, Instant.now(clock), call.body.string("remark"),
            )
            mine += withdrawal
            JsonPrimitive(withdrawal.id)
        }
        router.delete("api/me/guide/withdrawals/accounts/{id}") { call ->
            val account = withdrawalAccount(call)
            withdrawalAccounts.getValue(myGuide(call).id).remove(account)
            null
        }
        router.put("api/me/guide/withdrawals/accounts/{id}/default") { call ->
            val account = withdrawalAccount(call)
            withdrawalAccounts.getValue(myGuide(call).id).forEach { it.isDefault = it === account }
            null
        }
        router.put("api/me/guide/withdrawals/accounts/{id}/status") { call ->
            val account = withdrawalAccount(call)
            account.status = call.body.requireInt("status").takeIf { it in 0..1 } ?: badRequest("账户状态不正确")
            null
        }
    }

    private fun withdrawalAccount(call: Call, id: String = call.path("id")): WithdrawalAccount =
        withdrawalAccounts[myGuide(call).id].orEmpty().firstOrNull { it.id == id } ?: notFound("提现账户不存在")

    private fun bindingStatus(guide: Guide) = buildJsonObject {
        val state = wechatBindings[guide.id] ?: 0
        put("isBound", state == 2)
        put("isSubscribed", state == 2)
        put("configurationReady", true)
        put("bindingMessage", if (state == 2) "已关注服务号，提现到微信零钱" else "关注服务号后自动绑定提现账户")
    }

    private fun WithdrawalAccount.toJson() = buildJsonObject {
        put("id", id); put("accountName", name); put("maskedAccountIdentifier", masked)
        put("status", status); put("isDefault", isDefault); put("isManagedByOfficialAccount", true)
    }

    private fun Withdrawal.toJson() = buildJsonObject {
        put("id", id); put("withdrawalNo", no); put("accountName", accountName); put("maskedAccountIdentifier", masked)
        put("amount", amount); put("currency", "CNY"); put("status", status); put("createdAt", createdAt.toString())
        remark?.let { put("remark", it) }
    }

    private fun Booking.canAccept() = status == 2 && confirmationStatus == 0

    private fun Booking.canStartService() = status == 2 && confirmationStatus == 1

    private fun Booking.withProviderActions(json: JsonObject) = JsonObject(json + buildJsonObject {
        put("canAccept", canAccept())
        put("canReject", canAccept())
        put("canStartService", canStartService())
        put("imConversationId", "im-booking-$bookingNo")
    })

    private fun GuideAsset.toJson() = buildJsonObject {
        put("fileId", id)
        put("originalFileName", fileName)
        put("contentType", contentType)
    }

    private fun Application.toJson() = buildJsonObject {
        fun ids(name: String) = (body[name] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        val regionCodes = ids("serviceRegionCodes")
        val languageCodes = ids("languageCodes")
        val guide = guideSlug?.let { guideFor(it) }
        put("id", id)
        put("userId", userId)
        put("userName", userName)
        put("displayName", body.requireString("displayName"))
        put("slug", guideSlug ?: "")
        put("bio", body.requireString("bio"))
        body.string("avatarFileId")?.let { put("avatarFileId", it) }
        put("serviceRegionCodes", JsonArray(regionCodes.map(::JsonPrimitive)))
        put("languageCodes", JsonArray(languageCodes.map(::JsonPrimitive)))
        put("baseHourlyRate", guide?.hourlyRate ?: 0.0)
        put("currency", "CNY")
        put("minBookingHours", guide?.minHours ?: 0)
        put("maxBookingHours", guide?.maxHours ?: 0)
        put("leadTimeHours", guide?.leadTimeHours ?: 0)
        put("maxPartySize", guide?.maxPartySize ?: 0)
        put("timeZoneId", "Asia/Shanghai")
        put("contactPhone", body.requireString("contactPhone"))
        put("identityDocumentFileIds", JsonArray(ids("identityDocumentFileIds").map(::JsonPrimitive)))
        put("criminalRecordDocumentFileIds", JsonArray(ids("criminalRecordDocumentFileIds").map(::JsonPrimitive)))
        put("portfolioFileIds", JsonArray(ids("portfolioFileIds").map(::JsonPrimitive)))
        put("status", status)
        reviewRemark?.let { put("reviewRemark", it) }
        put("createdAt", createdAt.toString())
        put("requiresServiceSetup", false)
        // Stage 1 (materials) is reviewed first, stage 2 (identity) after it.
        val stageStatuses = if (status == 2) listOf(2, 2) else listOf(1, 1)
        put("stages", JsonArray(listOf("资料初审", "身份核验").mapIndexed { index, name ->
            buildJsonObject {
                put("id", "$id-stage-${index + 1}")
                put("stageType", index + 1)
                put("stageCode", "stage-${index + 1}")
                put("stageName", name)
                put("sequence", index + 1)
                put("status", stageStatuses[index])
            }
        }))
        put("stageProgress", buildJsonObject {
            put("approvedCount", stageStatuses.count { it == 2 })
            put("totalCount", stageStatuses.size)
        })
        put("serviceRegionsDisplay", JsonArray(regionCodes.map { code ->
            buildJsonObject {
                put("code", code)
                put("fullName", code)
            }
        }))
        put("languagesDisplay", JsonArray(languageCodes.map { code ->
            buildJsonObject {
                put("code", code)
                put("label", languageOptions.firstOrNull { it.first == code }?.second ?: code)
            }
        }))
    }

    private companion object {
        const val WechatProviderId = "provider-wechat"
        const val CancellationRule = "待支付且未过期时可取消；取消后会释放服务时段占用。"
        const val AfterSaleRule = "支付完成后如服务边界变化，可在详情内申请售后。"
    }
}
