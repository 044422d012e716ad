/*
 * Turns API records for guides, bookings, applications, wallets and withdrawals into display-ready
 * preview models. Money is formatted through CurrencyFormat, times are shown in the device's
 * default zone, and numeric status codes become fixed labels. Several detail mappers take a
 * fallback preview built earlier from a list row and use `copy` or elvis chains over it. The
 * fallback value survives wherever the detail field is null, blank or an empty list. Private
 * helpers for palettes, ratings, quantities, status labels and date parsing are shared by all
 * mappers, so changing one changes every mapper that calls it. buildGuideCenterPreview assembles
 * the guide's own dashboard from profile, wallet and booking data.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.ui.graphics.Color
import com.talnovik.triptz.core.format.CurrencyFormat
import com.talnovik.triptz.ui.copy.MobileUxCopy
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlin.math.abs

/**
 * Builds a public listing card. Fields the listing item does not supply (languages, booking hours,
 * lead time, party size, reviews, portfolio) get fixed text or empty lists.
 * OpenGuideDetail.toGuidePreview can later replace them when it receives this preview as its
 * fallback.
 */
fun OpenGuideListItem.toGuidePreview(): GuidePreview {
    // Colors are seeded from the slug, and String.hashCode is deterministic, so the same slug
    // always gets the same pair.
    val (accent, soft) = guidePaletteFor(slug)
    // A guide with no tags shows a single tag holding its level text, so the tag list is never
    // empty.
    val tagNames = tags.map { it.tagName }.ifEmpty { listOf(guideLevelText(guideLevel)) }
    return GuidePreview(
        id = id,
        slug = slug,
        displayName = displayName,
        regionName = primaryRegionName ?: serviceRegionCodes.firstOrNull() ?: "可预约地区",
        bio = bio,
        priceText = "${formatGuideAmount(currency, baseHourlyRate)}/小时",
        ratingText = formatGuideRating(rating ?: compositeRating),
        reviewCountText = "${reviewCount}条",
        servedText = "已服务 ${servedCount} 人 · 24h 内响应",
        responseText = "24h 内响应",
        tags = tagNames,
        languages = "未设置",
        bookingHoursText = "2-8 小时",
        leadTimeText = "至少提前 24 小时",
        maxPartyText = "最多 6 人",
        cancellationPolicy = "出发前 24 小时外可免费取消，临近时段按服务准备成本结算。",
        emptyList(),
        packages = packages.map { it.toGuidePackagePreview() },
        reviews = emptyList(),
        portfolioLabels = emptyList(),
        accentStart = accent,
        accentEnd = soft,
        avatarUrl = avatarUrl?.takeIf { it.isNotBlank() }
    )
}

/**
 * Overlays a detail response on an earlier preview with `copy`, so fields not named here, such as
 * responseText and the accent colors, keep the fallback's values. Each list keeps the fallback's
 * list only when the detail list is empty. Languages prefer display labels, then raw codes joined
 * with " / ", then the fallback text. The avatar prefers a non-blank avatarUrl, then a non-blank
 * file access URL, then the fallback.
 */
fun OpenGuideDetail.toGuidePreview(fallback: GuidePreview): GuidePreview {
    val primaryRegion = serviceRegionsDisplay.firstOrNull()
    return fallback.copy(
        id = id,
        slug = slug,
        displayName = displayName,
        regionName = primaryRegion?.fullName ?: serviceRegionCodes.firstOrNull() ?: fallback.regionName,
        languages = languagesDisplay.joinToString(" / ") { it.label }
            .ifBlank { languageCodes.joinToString(" / ").ifBlank { fallback.languages } },
        bio = bio,
        priceText = "${formatGuideAmount(currency, baseHourlyRate)}/小时",
        ratingText = formatGuideRating(rating ?: compositeRating),
        reviewCountText = "${reviewCount}条",
        servedText = "已服务 ${servedCount} 人 · 24h 内响应",
        bookingHoursText = "${minBookingHours}-${maxBookingHours} 小时",
        leadTimeText = "至少提前 $leadTimeHours 小时",
        maxPartyText = "最多 $maxPartySize 人",
        cancellationPolicy = cancellationPolicySummary ?: fallback.cancellationPolicy,
        packages = packages.map { it.toGuidePackagePreview() }.ifEmpty { fallback.packages },
        reviews = publicReviews.map { it.toGuideReviewPreview() }.ifEmpty { fallback.reviews },
        portfolioLabels = portfolioFiles.mapIndexed { index, _ -> "作品 ${index + 1}" }.ifEmpty { fallback.portfolioLabels },
        tags = tags.map { it.tagName }.ifEmpty { fallback.tags },
        avatarUrl = avatarUrl?.takeIf { it.isNotBlank() } ?: avatarFile?.accessUrl?.takeIf { it.isNotBlank() } ?: fallback.avatarUrl,
        portfolioFiles = portfolioFiles,
        timeZoneId = timeZoneId,
        userId = userId
    )
}

/**
 * Index is zero-based while the title counts from 1, so index 0 is titled "作品 1".
 * canOpenLargeImage is true only when a non-blank access URL exists, since blank URLs were already
 * turned into null.
 */
fun GuideFileReference.toGuidePortfolioPreview(index: Int): GuidePortfolioPreview {
    val url = accessUrl?.takeIf { it.isNotBlank() }
    return GuidePortfolioPreview(
        title = "作品 ${index + 1}",
        previewUrl = url,
        canOpenLargeImage = !url.isNullOrBlank()
    )
}

private fun guidePaletteFor(slug: String): Pair<Color, Color> {
    // Always yields 0..3: abs(Int.MIN_VALUE) stays negative, but Int.MIN_VALUE % 4 is 0, so even
    // that hash lands on index 0.
    val index = abs(slug.hashCode()) % 4
    // Four fixed accent/soft pairs; index 3 is reached through the else branch.
    return when (index) {
        0 -> Color(0xFFE0F2FE) to Color(0xFFBBF7D0)
        1 -> Color(0xFFFFEDD5) to Color(0xFFF9A8D4)
        2 -> Color(0xFFEDE9FE) to Color(0xFFA7F3D0)
        else -> Color(0xFFE7F7F0) to Color(0xFFBDEED9)
    }
}

/**
 * Levels 4, 3 and 2 have their own labels. Any other value, including 0, 1, negatives and anything
 * above 4, gets the lowest label.
 */
private fun guideLevelText(level: Int): String =
    when (level) {
        4 -> "金牌向导"
        3 -> "高级向导"
        2 -> "标准向导"
        else -> "见习向导"
    }

/**
 * Rounds to one decimal with String.format, e.g. 4.56 becomes "4.6". A null rating shows fixed
 * placeholder text instead of a number.
 */
private fun formatGuideRating(value: Double?): String =
    value?.let { String.format("%.1f", it) } ?: "暂无"

/**
 * Public package row. The footnote shows the allowed quantity range through formatGuideQuantity,
 * so limits of 1.0 and 4.0 render as "1-4". The min, max and step values are also passed through
 * unformatted.
 */
private fun OpenGuideServicePackage.toGuidePackagePreview(): GuidePackagePreview =
    GuidePackagePreview(
        id = id,
        name = name,
        description = description,
        priceText = "${formatGuideAmount(currency, unitPrice)}/$packageUnitDisplayName",
        footnote = "每单 ${formatGuideQuantity(minQuantity)}-${formatGuideQuantity(maxQuantity)} $packageUnitDisplayName",
        minQuantity = minQuantity,
        maxQuantity = maxQuantity,
        quantityStep = quantityStep
    )

/**
 * dateText keeps characters 6 to 10 of createdAt and swaps dashes for dots, so an ISO
 * "yyyy-MM-dd..." string becomes "MM.dd". No time-zone conversion happens here, unlike
 * formatGuideTimeRange. A missing content or an empty tag list gets a fixed default.
 */
private fun OpenGuideReviewPreview.toGuideReviewPreview(): GuideReviewPreview =
    GuideReviewPreview(
        id = id,
        reviewer = reviewerDisplayName,
        rating = formatGuideRating(compositeRating),
        content = content ?: "用户未留下文字评价。",
        dateText = createdAt.take(10).drop(5).replace('-', '.'),
        tags = tagCodes.ifEmpty { listOf("真实体验") }
    )

/**
 * Buyer booking card built from a list row. Package lines and after-sales are left empty, and the
 * guide is the minimal preview from guidePreviewForBooking.
 */
fun GuideBookingListItem.toGuideBuyerBookingPreview(): GuideBuyerBookingPreview {
    val guide = guidePreviewForBooking(id = guideProfileId, displayName = guideDisplayName)
    // Refundable amount is derived locally, e.g. total 300.0 with 120.0 refunded gives 180.0. An
    // over-refund such as 350.0 refunded is clamped to 0.0 rather than shown as negative.
    val refundable = (totalAmount - refundedAmount).coerceAtLeast(0.0)
    // The action here comes from the status code alone, whereas the detail mapper relies on the
    // server's permission flags.
    return GuideBuyerBookingPreview(
        id = id,
        bookingNo = bookingNo,
        tradeOrderNo = tradeOrderNo ?: "待生成订单",
        guide = guide,
        statusText = guideBookingStatusText(status),
        afterSaleStatusText = guideAfterSaleStatusText(afterSaleStatus),
        timeText = formatGuideTimeRange(startAtUtc, endAtUtc),
        hourCountText = "$hourCount 小时",
        totalAmountText = formatGuideAmount(currency, totalAmount),
        paidAmountText = formatGuideAmount(currency, paidAmount),
        refundableAmountText = formatGuideAmount(currency, refundable),
        refundableAmount = refundable,
        cancellationRule = "待支付且未过期时可取消；取消后会释放服务时段占用。",
        afterSaleRule = "支付完成后如服务边界变化，可在详情内申请售后。",
        action = guideBuyerActionForList(status),
        packageLines = emptyList(),
        afterSales = emptyList(),
        lastMessage = tradeOrderNo?.let { "关联订单 $it" } ?: "查看预约详情与沟通状态"
    )
}

/**
 * Detail version of the buyer card. It takes refundableAmount as sent instead of recomputing it.
 * The optional fallback fills trade order, rules, package lines, review, message and conversation
 * id when the detail leaves them null or empty. After-sales always come from the detail, even when
 * that list is empty.
 */
fun GuideBookingDetail.toGuideBuyerBookingPreview(fallback: GuideBuyerBookingPreview? = null): GuideBuyerBookingPreview {
    // Reusing the fallback's guide keeps the caller's existing guide preview instead of rebuilding
    // the minimal one.
    val guide = fallback?.guide ?: guidePreviewForBooking(id = guideProfileId, displayName = guideDisplayName)
    return GuideBuyerBookingPreview(
        id = id,
        bookingNo = bookingNo,
        tradeOrderNo = tradeOrderNo ?: fallback?.tradeOrderNo ?: "待生成订单",
        guide = guide,
        statusText = guideBookingStatusText(status),
        afterSaleStatusText = guideAfterSaleStatusText(afterSaleStatus),
        timeText = formatGuideTimeRange(startAtUtc, endAtUtc),
        hourCountText = "$hourCount 小时",
        totalAmountText = formatGuideAmount(currency, totalAmount),
        paidAmountText = formatGuideAmount(currency, paidAmount),
        refundableAmountText = formatGuideAmount(currency, refundableAmount),
        refundableAmount = refundableAmount,
        cancellationRule = cancellationRuleSummary ?: fallback?.cancellationRule ?: "待支付且未过期时可取消；取消后会释放服务时段占用。",
        afterSaleRule = afterSaleRuleSummary ?: fallback?.afterSaleRule ?: "售后退款继续复用统一订单中心能力。",
        action = guideBuyerActionForDetail(canCancel, canApplyAfterSale, canSubmitReview),
        packageLines = packages.map { it.toGuidePackagePreview() }.ifEmpty { fallback?.packageLines ?: emptyList() },
        afterSales = afterSales.map { it.toGuideBuyerAfterSalePreview(currency) },
        review = review?.toGuideBuyerReviewPreview() ?: fallback?.review,
        lastMessage = imConversationId?.let { "会话 $it" } ?: fallback?.lastMessage ?: "查看预约详情与沟通状态",
        imConversationId = imConversationId ?: fallback?.imConversationId,
    )
}

/**
 * Guide-side view of a booking detail. The conversation id falls back to the previous preview's
 * id, then to "guide-booking-" plus the first 8 characters of the booking id, so it is never null.
 */
fun GuideBookingDetail.toGuideCenterBookingPreview(fallback: GuideCenterBookingPreview? = null): GuideCenterBookingPreview =
    GuideCenterBookingPreview(
        id = id,
        bookingNo = bookingNo,
        tradeOrderNo = tradeOrderNo ?: fallback?.tradeOrderNo ?: "待生成订单",
        buyerDisplayName = buyerDisplayName,
        guideDisplayName = guideDisplayName,
        statusText = guideBookingStatusText(status),
        fulfillmentStatusText = guideFulfillmentStatusText(fulfillmentStatus),
        timeText = formatGuideTimeRange(startAtUtc, endAtUtc),
        hourCountText = "$hourCount 小时",
        totalAmountText = formatGuideAmount(currency, totalAmount),
        conversationId = imConversationId ?: fallback?.conversationId ?: "guide-booking-${id.take(8)}",
        packages = packages.map { it.toGuidePackagePreview() }.ifEmpty { fallback?.packages ?: emptyList() },
        action = guideCenterActionForDetail(canAccept, canStartService, fulfillmentStatus)
    )

/**
 * Line item inside a booking: description shows the ordered quantity, price shows the line total
 * and the footnote shows the unit price. For example, 3.0 units at 100 gives "数量 3" and a line
 * amount formatted from lineAmount. The quantity limits are not passed here.
 */
private fun GuideBookingPackageLine.toGuidePackagePreview(): GuidePackagePreview =
    GuidePackagePreview(
        id = id,
        name = packageName,
        description = "数量 ${formatGuideQuantity(quantity)} $packageUnitDisplayName",
        priceText = formatGuideAmount(currency, lineAmount),
        footnote = "${formatGuideAmount(currency, unitPrice)}/$packageUnitDisplayName"
    )

/**
 * The booking's currency is passed in because the after-sale amount is formatted with it. Status
 * labels come from MobileUxCopy rather than the local status mappers.
 */
private fun GuideBookingAfterSaleListItem.toGuideBuyerAfterSalePreview(currency: String): GuideBuyerAfterSalePreview =
    GuideBuyerAfterSalePreview(
        id = id,
        no = afterSaleNo,
        reason = reason,
        amountText = formatGuideAmount(currency, requestedAmount),
        statusText = MobileUxCopy.afterSaleStatusLabel(status)
    )

/**
 * Missing content and an empty tag list get fixed defaults, matching the public review mapper's
 * tag default.
 */
private fun GuideBookingReview.toGuideBuyerReviewPreview(): GuideBuyerReviewPreview =
    GuideBuyerReviewPreview(
        rating = formatGuideRating(compositeRating),
        content = content ?: "已提交评价。",
        tags = tagCodes.ifEmpty { listOf("真实体验") }
    )

/**
 * Minimal guide preview for booking screens, where only id and name are known. The slug reuses the
 * id, a blank name becomes a generic label, and every other text is empty.
 */
internal fun guidePreviewForBooking(id: String, displayName: String): GuidePreview {
    // Seeded from the id here, while listing and profile previews seed from the slug, so the same
    // guide can get a different color pair on booking cards.
    val (accent, soft) = guidePaletteFor(id)
    return GuidePreview(
        id = id,
        slug = id,
        displayName = displayName.ifBlank { "向导" },
        regionName = "",
        bio = "预约向导",
        priceText = "",
        ratingText = "",
        reviewCountText = "",
        servedText = "",
        responseText = "",
        tags = emptyList(),
        languages = "",
        bookingHoursText = "",
        leadTimeText = "",
        maxPartyText = "",
        cancellationPolicy = "",
        emptyList(),
        packages = emptyList(),
        reviews = emptyList(),
        portfolioLabels = emptyList(),
        accentStart = accent,
        accentEnd = soft
    )
}

/**
 * Booking status codes 1 to 6 each have a label; any other code shows an unknown label instead of
 * throwing.
 */
private fun guideBookingStatusText(status: Int): String =
    when (status) {
        1 -> "待支付"
        2 -> "已支付"
        3 -> "服务中"
        4 -> "已完成"
        5 -> "已取消"
        6 -> "已退款"
        else -> "未知"
    }

/**
 * Returns null for null or 0, so callers can hide the after-sale label entirely.
 */
private fun guideAfterSaleStatusText(status: Int?): String? =
    when (status) {
        null, 0 -> null
        1 -> "售后处理中"
        2 -> "售后部分关闭"
        3 -> "售后已关闭"
        else -> "售后状态未知"
    }

/**
 * Status 1 allows cancel, 2 and 3 after-sale, and 4 review. Other codes, including 5 and 6, are
 * view only.
 */
private fun guideBuyerActionForList(status: Int): GuideBuyerBookingAction =
    when (status) {
        1 -> GuideBuyerBookingAction.Cancel
        2, 3 -> GuideBuyerBookingAction.AfterSale
        4 -> GuideBuyerBookingAction.Review
        else -> GuideBuyerBookingAction.ViewOnly
    }

/**
 * Flags are checked in order, so when the server allows both cancel and after-sale, Cancel wins.
 */
private fun guideBuyerActionForDetail(canCancel: Boolean, canApplyAfterSale: Boolean, canSubmitReview: Boolean): GuideBuyerBookingAction =
    when {
        canCancel -> GuideBuyerBookingAction.Cancel
        canApplyAfterSale -> GuideBuyerBookingAction.AfterSale
        canSubmitReview -> GuideBuyerBookingAction.Review
        else -> GuideBuyerBookingAction.ViewOnly
    }

/**
 * Accept outranks StartService. CompleteService is offered only when neither flag is set and the
 * fulfillment status is 2, the code labelled as in progress by guideFulfillmentStatusText.
 */
fun guideCenterActionForDetail(canAccept: Boolean, canStartService: Boolean, fulfillmentStatus: Int?): GuideCenterBookingAction =
    when {
        canAccept -> GuideCenterBookingAction.Accept
        canStartService -> GuideCenterBookingAction.StartService
        fulfillmentStatus == 2 -> GuideCenterBookingAction.CompleteService
        else -> GuideCenterBookingAction.ViewOnly
    }

/**
 * Every money text in these mappers goes through here, using the record's own currency code.
 */
internal fun formatGuideAmount(currency: String, amount: Double): String =
    CurrencyFormat.format(amount, currency)

/**
 * Whole values drop the decimal part, e.g. 2.0 gives "2"; other values keep one decimal, e.g. 1.5
 * gives "1.5".
 */
internal fun formatGuideQuantity(value: Double): String =
    if (value % 1.0 == 0.0) {
        value.toInt().toString()
    } else {
        String.format("%.1f", value)
    }

/**
 * Renders the month, day, start time and end time in the device zone. Only the start's date
 * appears, so a range crossing midnight shows the end time without its date. If either string
 * fails to parse, only the start is shown: its first 16 raw characters with T replaced by a space.
 */
private fun formatGuideTimeRange(start: String, end: String): String {
    val startTime = parseGuideDateTime(start)
    val endTime = parseGuideDateTime(end)
    if (startTime == null || endTime == null) return start.take(16).replace('T', ' ')
    val zone = ZoneId.systemDefault()
    // Both instants are converted to the same zone so the start and end hours are read on one
    // clock.
    val startZoned = startTime.atZoneSameInstant(zone)
    val endZoned = endTime.atZoneSameInstant(zone)
    return "${startZoned.monthValue}月${startZoned.dayOfMonth}日 ${startZoned.hour.twoDigits()}:${startZoned.minute.twoDigits()}-${endZoned.hour.twoDigits()}:${endZoned.minute.twoDigits()}"
}

/**
 * OffsetDateTime.parse needs an offset, so a local date-time without one returns null and the
 * caller takes its raw-text path.
 */
private fun parseGuideDateTime(value: String): OffsetDateTime? =
    runCatching { OffsetDateTime.parse(value) }.getOrNull()

/**
 * Pads single digits, so 5 becomes "05".
 */
private fun Int.twoDigits(): String =
    toString().padStart(2, '0')

/**
 * Applicant view of a guide application. An approved application that still needs service setup
 * overrides the stage, action, progress and remark texts with setup prompts.
 */
fun GuideApplicationDetail.toGuideApplicationPreview(): GuideApplicationPreview {
    val statusPreview = guideApplicationStatusPreview(status)
    // requiresServiceSetup counts only when the overall status maps to Approved, i.e. code 2.
    val needsServiceSetup = statusPreview == GuideApplicationStatusPreview.Approved && requiresServiceSetup
    // The current stage prefers currentStage, then the first stage whose status is not 2 in the
    // order received (not the sequence-sorted order used for stages), then a completed label. The
    // default action is passed false because the setup case is already handled by the if in front
    // of it.
    return GuideApplicationPreview(
        id = id,
        displayName = displayName,
        slug = slug,
        bio = bio,
        regionText = serviceRegionsDisplay.joinToString(" / ") { it.fullName }.ifBlank { serviceRegionCodes.joinToString(" / ").ifBlank { "未设置" } },
        languageText = languagesDisplay.joinToString(" / ") { it.label }.ifBlank { languageCodes.joinToString(" / ").ifBlank { "未设置" } },
        hourlyRateText = formatGuideAmount(currency, baseHourlyRate),
        bookingRuleText = "$minBookingHours-$maxBookingHours 小时 · 提前 $leadTimeHours 小时 · 最多 $maxPartySize 人",
        contactPhone = contactPhone,
        createdAtText = formatGuideDateTimeText(createdAt),
        status = statusPreview,
        statusText = guideApplicationStatusText(status),
        reviewRemark = reviewRemark ?: guideApplicationDefaultRemark(statusPreview, needsServiceSetup),
        currentStageText = if (needsServiceSetup) "接单设置" else currentStage?.stageName ?: stages.firstOrNull { it.status != 2 }?.stageName ?: "已完成",
        currentActionText = if (needsServiceSetup) "补充时薪和接单边界后才会公开接单" else currentStage?.let { guideApplicationCurrentActionText(it) }
            ?: guideApplicationDefaultAction(statusPreview, false),
        stageProgressText = if (needsServiceSetup) "准入已通过，待完成接单设置" else "已通过 ${stageProgress.approvedCount}/${stageProgress.totalCount} 阶段",
        stages = stages.sortedBy { it.sequence }.map { it.toGuideApplicationStagePreview() },
        materialSummary = "身份证明 ${identityDocumentFileIds.size} 项 / 无犯罪记录 ${criminalRecordDocumentFileIds.size} 项 / 作品样张 ${portfolioFileIds.size} 项",
        requiresServiceSetup = needsServiceSetup
    )
}

/**
 * A stage without a review remark gets a passed text when its status is 2, and a waiting text
 * otherwise, rejected stages included.
 */
private fun GuideApplicationStage.toGuideApplicationStagePreview(): GuideApplicationStagePreview =
    GuideApplicationStagePreview(
        sequence = sequence,
        name = stageName,
        status = guideApplicationStatusText(status),
        remark = reviewRemark ?: if (status == 2) "阶段已通过" else "等待平台审核",
        // Rejected stages are flagged
        status == 3
    )

/**
 * Only codes 2 and 3 map to Approved and Rejected; every other code, unknown ones included, counts
 * as Pending.
 */
private fun guideApplicationStatusPreview(status: Int): GuideApplicationStatusPreview =
    when (status) {
        2 -> GuideApplicationStatusPreview.Approved
        3 -> GuideApplicationStatusPreview.Rejected
        else -> GuideApplicationStatusPreview.Pending
    }

private fun guideApplicationStatusText(status: Int): String =
    when (status) {
        2 -> "已通过"
        3 -> "已驳回"
        else -> "审核中"
    }

/**
 * The user-action flag is checked first, so a stage needing user input shows the resubmit prompt
 * even when its status is 3. A rejected stage without that flag shows its review remark when one
 * exists.
 */
private fun guideApplicationCurrentActionText(stage: GuideApplicationCurrentStage): String =
    when {
        stage.needsUserAction -> "请补充「${stage.stageName}」相关资料后重新提交"
        stage.status == 2 -> "已完成「${stage.stageName}」"
        stage.status == 3 -> stage.reviewRemark ?: "「${stage.stageName}」需要补充资料"
        else -> "等待平台审核「${stage.stageName}」"
    }

/**
 * requiresServiceSetup changes only the Approved text; the when covers every enum value, so no
 * else branch is needed.
 */
private fun guideApplicationDefaultRemark(status: GuideApplicationStatusPreview, requiresServiceSetup: Boolean): String =
    when (status) {
        GuideApplicationStatusPreview.Approved -> if (requiresServiceSetup) "准入审核已通过，完成接单设置后才会公开接单" else "已开通向导中心"
        GuideApplicationStatusPreview.Rejected -> "请根据审核备注补充资料"
        GuideApplicationStatusPreview.Pending -> "审核过程中请保持联系方式可用"
    }

/**
 * Called with false from the application mapper, so only the completed Approved text is reached
 * there.
 */
private fun guideApplicationDefaultAction(status: GuideApplicationStatusPreview, requiresServiceSetup: Boolean): String =
    when (status) {
        GuideApplicationStatusPreview.Approved -> if (requiresServiceSetup) "请先完善接单设置" else "已完成所有准入阶段"
        GuideApplicationStatusPreview.Rejected -> "请补充资料后重新提交"
        GuideApplicationStatusPreview.Pending -> "等待平台审核"
    }

/**
 * Produces "yyyy年MM月dd日 HH:mm" in the device zone. Unparseable input falls back to its first 16
 * raw characters with T replaced by a space.
 */
private fun formatGuideDateTimeText(value: String): String {
    val dateTime = parseGuideDateTime(value) ?: return value.take(16).replace('T', ' ')
    val zoned = dateTime.atZoneSameInstant(ZoneId.systemDefault())
    return "${zoned.year}年${zoned.monthValue.twoDigits()}月${zoned.dayOfMonth.twoDigits()}日 ${zoned.hour.twoDigits()}:${zoned.minute.twoDigits()}"
}

/**
 * Builds the guide's own dashboard. The profile preview is computed once and reused by the
 * application summary, the profile field and each booking row's guide name. Wallet amounts are
 * formatted with the profile's currency. Qualifications, packages, calendar rules and withdrawals
 * are left empty here.
 */
fun buildGuideCenterPreview(
    profile: GuideProfileDetail,
    wallet: GuideWalletSummary,
    bookings: List<GuideBookingListItem>
): GuideCenterPreview {
    val guideProfilePreview = profile.toGuidePreview()
    return GuideCenterPreview(
        application = profile.toGuideCenterApplicationPreview(guideProfilePreview),
        profile = guideProfilePreview,
        metrics = listOf(
            GuideCenterMetricPreview("基础时薪", formatGuideAmount(profile.currency, profile.baseHourlyRate), "按小时对外展示"),
            GuideCenterMetricPreview("可提现", formatGuideAmount(profile.currency, wallet.availableBalance), "可直接发起提现"),
            GuideCenterMetricPreview("待结算", formatGuideAmount(profile.currency, wallet.pendingIncome), "服务完成后转可提"),
            GuideCenterMetricPreview("最近订单", "${bookings.size} 单", "进入履约页继续处理")
        ),
        qualifications = emptyList(),
        qualificationApplications = emptyList(),
        packages = emptyList(),
        calendarRules = emptyList(),
        accounts = wallet.accounts.map { it.toGuideWalletAccountPreview() },
        ledgers = wallet.recentLedgers.map { it.toGuideWalletLedgerPreview(profile.currency) },
        withdrawals = emptyList(),
        bookings = bookings.map { it.toGuideCenterBookingPreview(guideProfilePreview.displayName) }
    )
}

private fun GuideProfileDetail.toGuideCenterApplicationPreview(profilePreview: GuidePreview): GuideApplicationPreview {
    // Profile status 1 counts as ready. Any other status shows the setup-pending texts, while the
    // application status stays Approved in both cases.
    val needsServiceSetup = status != 1
    return GuideApplicationPreview(
        id = id,
        displayName = displayName,
        slug = slug,
        bio = bio,
        regionText = profilePreview.regionName.ifBlank { "未设置" },
        languageText = profilePreview.languages.ifBlank { "未设置" },
        hourlyRateText = formatGuideAmount(currency, baseHourlyRate),
        bookingRuleText = "$minBookingHours-$maxBookingHours 小时 · 提前 $leadTimeHours 小时 · 最多 $maxPartySize 人",
        contactPhone = "",
        createdAtText = formatGuideDateTimeText(createdAt),
        status = GuideApplicationStatusPreview.Approved,
        statusText = if (needsServiceSetup) "待开通" else "已通过",
        reviewRemark = if (needsServiceSetup) "完成接单设置后才会公开接单" else "已开通向导中心",
        currentStageText = if (needsServiceSetup) "接单设置" else "资料已开通",
        currentActionText = if (needsServiceSetup) "完善时薪和接待边界" else "可继续维护公开资料和服务配置",
        stageProgressText = if (needsServiceSetup) "准入已通过，待完成接单设置" else "已完成准入",
        stages = emptyList(),
        materialSummary = "作品样张 ${portfolioFiles.size} 项",
        requiresServiceSetup = needsServiceSetup
    )
}

/**
 * The guide's own profile as a public-style preview. Unlike the listing mapper, it fills
 * languages, booking limits and cancellation policy from the profile, but it leaves packages and
 * reviews empty.
 */
private fun GuideProfileDetail.toGuidePreview(): GuidePreview {
    val (accent, soft) = guidePaletteFor(slug)
    val tagNames = tags.map { it.tagName }.ifEmpty { listOf(guideLevelText(guideLevel)) }
    return GuidePreview(
        id = id,
        slug = slug,
        displayName = displayName,
        regionName = serviceRegionsDisplay.firstOrNull()?.fullName ?: serviceRegionCodes.firstOrNull() ?: "可预约地区",
        bio = bio,
        priceText = "${formatGuideAmount(currency, baseHourlyRate)}/小时",
        ratingText = formatGuideRating(rating ?: compositeRating),
        reviewCountText = "${reviewCount}条",
        servedText = "已服务 ${servedCount} 人 · 24h 内响应",
        responseText = "24h 内响应",
        tags = tagNames,
        languages = languagesDisplay.joinToString(" / ") { it.label }
            .ifBlank { languageCodes.joinToString(" / ").ifBlank { "未设置" } },
        bookingHoursText = "${minBookingHours}-${maxBookingHours} 小时",
        leadTimeText = "至少提前 $leadTimeHours 小时",
        maxPartyText = "最多 $maxPartySize 人",
        cancellationPolicy = cancellationPolicySummary ?: "出发前 24 小时外可免费取消，临近时段按服务准备成本结算。",
        emptyList(),
        packages = emptyList(),
        reviews = emptyList(),
        // Without portfolio files, the first tags serve as labels
        portfolioLabels = portfolioFiles.mapIndexed { index, _ -> "作品 ${index + 1}" }
            .ifEmpty { tagNames.take(3) },
        accentStart = accent,
        accentEnd = soft,
        avatarUrl = avatarUrl?.takeIf { it.isNotBlank() } ?: avatarFile?.accessUrl?.takeIf { it.isNotBlank() },
        portfolioFiles = portfolioFiles
    )
}

/**
 * Guide-side row from a booking list item. It always uses the synthetic "guide-booking-"
 * conversation id, takes the guide name from the caller, and leaves packages empty.
 */
private fun GuideBookingListItem.toGuideCenterBookingPreview(guideDisplayName: String): GuideCenterBookingPreview =
    GuideCenterBookingPreview(
        id = id,
        bookingNo = bookingNo,
        tradeOrderNo = tradeOrderNo ?: "待生成订单",
        buyerDisplayName = buyerDisplayName,
        guideDisplayName = guideDisplayName,
        statusText = guideBookingStatusText(status),
        fulfillmentStatusText = guideFulfillmentStatusText(fulfillmentStatus),
        timeText = formatGuideTimeRange(startAtUtc, endAtUtc),
        hourCountText = "$hourCount 小时",
        totalAmountText = formatGuideAmount(currency, totalAmount),
        conversationId = "guide-booking-${id.take(8)}",
        packages = emptyList(),
        action = guideCenterActionForDetail(canAccept, canStartService, fulfillmentStatus)
    )

/**
 * Status 1 shows as enabled; every other code shows as disabled.
 */
private fun GuideWithdrawalAccount.toGuideWalletAccountPreview(): GuideWalletAccountPreview =
    GuideWalletAccountPreview(
        id = id,
        accountName = accountName,
        maskedAccountIdentifier = maskedAccountIdentifier,
        status = if (status == 1) "已启用" else "已停用",
        isDefault = isDefault,
        requiresAdminProcessing = isManagedByOfficialAccount
    )

/**
 * take(11) keeps the "yyyy年MM月dd日" part of formatGuideDateTimeText's output. On that function's
 * raw-text fallback it keeps "yyyy-MM-dd" plus a trailing space. The title uses referenceType when
 * remark is null.
 */
private fun GuideWalletLedger.toGuideWalletLedgerPreview(currency: String): GuideWalletLedgerPreview =
    GuideWalletLedgerPreview(
        id = id,
        subtitle = formatGuideDateTimeText(createdAt).take(11),
        title = remark ?: referenceType,
        amountText = formatGuideAmount(currency, amount)
    )

/**
 * Null and any unlisted code show a not-started label.
 */
private fun guideFulfillmentStatusText(status: Int?): String =
    when (status) {
        1 -> "待履约"
        2 -> "进行中"
        3 -> "已完成"
        4 -> "已关闭"
        else -> "未开始"
    }

/**
 * Gives other files in the module the application status labels without making the private helper
 * wider.
 */
internal fun Int.toGuideCenterApplicationStatusText(): String = guideApplicationStatusText(this)

/** The guide's own package as the packages screen and the public detail show it. */
internal fun GuideServicePackageDetail.toGuidePackagePreview(): GuidePackagePreview =
    GuidePackagePreview(
        id = id,
        name = name,
        description = description,
        priceText = "${formatGuideAmount(currency, unitPrice)}/$packageUnitDisplayName",
        footnote = "每单 ${formatGuideQuantity(minQuantity)}-${formatGuideQuantity(maxQuantity)} $packageUnitDisplayName",
        minQuantity = minQuantity,
        maxQuantity = maxQuantity,
        quantityStep = quantityStep
    )

/**
 * A null receiver returns null. Blank URLs are skipped, so a blank avatarUrl falls through to the
 * file's access URL.
 */
internal fun GuideProfileDetail?.toGuideCenterAvatarSource(): String? =
    this?.avatarUrl?.takeIf { it.isNotBlank() } ?: this?.avatarFile?.accessUrl?.takeIf { it.isNotBlank() }

/**
 * Codes 2 and 3 have their own labels; all other codes, unknown ones included, show pending.
 */
internal fun guideWithdrawalStatusText(status: Int): String =
    when (status) {
        2 -> "已打款"
        3 -> "已驳回"
        else -> "待审核"
    }

/**
 * The amount is formatted with the withdrawal's own currency.
 */
internal fun GuideWithdrawalRequest.toGuideWithdrawalPreview(): GuideWithdrawalPreview =
    GuideWithdrawalPreview(
        id = id,
        no = withdrawalNo,
        accountName = accountName,
        amountText = formatGuideAmount(currency, amount),
        statusText = guideWithdrawalStatusText(status)
    )
