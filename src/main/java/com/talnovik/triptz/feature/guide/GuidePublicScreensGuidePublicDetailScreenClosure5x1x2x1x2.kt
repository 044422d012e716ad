package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Detail page body: hero, service info, availability calendar, then optional packages and
 * portfolio sheets, then reviews.
 */
internal class GuidePublicScreensGuidePublicDetailScreenClosure5x1x2x1x2(
    private val displayGuide: GuidePreview,
    private val guideTimeZone: ZoneId,
    private val serviceToday: LocalDate,
    private val selectedServiceDate: MutableState<LocalDate>,
    private val serviceCalendarMonth: MutableState<YearMonth>,
    private val selectedServiceSlotId: MutableState<String?>,
    private val selectedServiceWindow: MutableState<GuideBookingWindow?>,
    private val showServiceTimeSheet: MutableState<Boolean>,
    private val previewingPortfolio: MutableState<GuidePortfolioPreview?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$GuidePageSurface`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(
            `$composer`,
            "C304@15723L77,311@16144L328,306@15826L646,325@16897L587,335@17526L272,318@16494L1409,373@19392L670,369@19123L939:GuidePublicScreens.kt#xlfg33"
        )
        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2131880943,
                `$changed`,
                -1,
                "com.talnovik.triptz.feature.guide.GuidePublicDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GuidePublicScreens.kt:304)"
            )
        }
        GuideHeroCard(displayGuide, Modifier.testTag("guide-detail-hero"), `$composer`, GuidePreview.`$stable` or 48, 0)
        GuideTopSheetSurface(
            "服务信息",
            displayGuide.regionName,
            "评分 " + displayGuide.ratingText,
            null,
            Modifier.testTag("guide-detail-service-info"),
            rememberComposableLambda(
                -1021903048,
                true,
                GuidePublicScreensGuidePublicDetailScreenClosure5x1x2x1x2x1(displayGuide),
                `$composer`,
                54
            ),
            `$composer`,
            221190,
            8,
        )
        val availability = displayGuide.availability
        // State values are read here during composition so changes to them recompose this body and
        // reach the calendar.
        val selectedDate = `GuidePublicDetailScreen$lambda$8`(selectedServiceDate)
        val calendarMonth = `GuidePublicDetailScreen$lambda$11`(serviceCalendarMonth)
        val selectedSlotId = `GuidePublicDetailScreen$lambda$14`(selectedServiceSlotId)
        val timeZone = guideTimeZone
        val today = serviceToday
        `$composer`.startReplaceGroup(-641085781)
        sourceInformation(`$composer`, "CC(remember):GuidePublicScreens.kt#9igjgp")
        // Every state object the date handler writes is a key; if any is replaced the handler is
        // rebuilt to capture the new one.
        val dateHandlerInvalid = (((`$composer`.changed(selectedServiceDate) or `$composer`.changed(serviceCalendarMonth)) or `$composer`.changed(
            selectedServiceSlotId
        )) or `$composer`.changed(selectedServiceWindow)) or `$composer`.changed(showServiceTimeSheet)
        var onDateSelected = `$composer`.rememberedValue()
        // Picking a date sets the month from that date, so choosing 3 March while viewing February
        // moves the calendar to March.
        if (dateHandlerInvalid or (onDateSelected === Composer.Companion.Empty)) {
            // Picking a date selects its first slot and opens the time sheet when the date has slots.
            onDateSelected = { date: LocalDate, dateSlots: List<GuideAvailabilityPreview> ->
                `GuidePublicDetailScreen$lambda$9`(selectedServiceDate, date)
                `GuidePublicDetailScreen$lambda$12`(serviceCalendarMonth, YearMonth.from(date))
                val firstSlot = dateSlots.firstOrNull()
                `GuidePublicDetailScreen$lambda$15`(selectedServiceSlotId, firstSlot?.id)
                `GuidePublicDetailScreen$lambda$18`(
                    selectedServiceWindow,
                    firstSlot?.let { it.toGuideBookingWindowOrNull() ?: it.toGuideBookingWindow() })
                if (dateSlots.isNotEmpty()) {
                    // The time sheet only opens when the date has slots; an empty date clears the
                    // slot and window but leaves the sheet state as is.
                    `GuidePublicDetailScreen$lambda$21`(showServiceTimeSheet, true)
                }
                Unit
            }
            `$composer`.updateRememberedValue(onDateSelected)
        }
        `$composer`.endReplaceGroup()
        `$composer`.startReplaceGroup(-641065968)
        sourceInformation(`$composer`, "CC(remember):GuidePublicScreens.kt#9igjgp")
        // The month handler does not write the time sheet state, so that state is not one of its
        // keys.
        val monthHandlerInvalid = (((`$composer`.changed(serviceCalendarMonth) or `$composer`.changed(selectedServiceDate)) or `$composer`.changed(
            selectedServiceSlotId
        )) or `$composer`.changed(selectedServiceWindow))
        var onCalendarMonthChanged = `$composer`.rememberedValue()
        // Switching month resets the date to day 1 of that month and clears slot and window, so no
        // slot from the old month stays selected.
        if (monthHandlerInvalid or (onCalendarMonthChanged === Composer.Companion.Empty)) {
            // Switching month moves the selection to its first day and clears the chosen slot.
            onCalendarMonthChanged = { month: YearMonth ->
                `GuidePublicDetailScreen$lambda$12`(serviceCalendarMonth, month)
                `GuidePublicDetailScreen$lambda$9`(selectedServiceDate, month.atDay(1))
                `GuidePublicDetailScreen$lambda$15`(selectedServiceSlotId, null)
                `GuidePublicDetailScreen$lambda$18`(selectedServiceWindow, null)
                Unit
            }
            `$composer`.updateRememberedValue(onCalendarMonthChanged)
        }
        `$composer`.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        GuideServiceCalendarCard(
            availability,
            selectedDate,
            calendarMonth,
            selectedSlotId,
            timeZone,
            today,
            onDateSelected as (LocalDate, List<GuideAvailabilityPreview>) -> Unit,
            onCalendarMonthChanged as (YearMonth) -> Unit,
            Modifier.testTag("guide-detail-availability"),
            `$composer`,
            100663296,
            0,
        )
        `$composer`.startReplaceGroup(-641052906)
        sourceInformation(`$composer`, "349@18217L252,345@17991L478")
        // The packages sheet is skipped entirely when the guide has no packages, instead of
        // showing an empty section.
        if (displayGuide.packages.isNotEmpty()) {
            GuideTopSheetSurface(
                "可加服务包",
                "下单时可叠加选择",
                null,
                null,
                Modifier.testTag("guide-detail-packages"),
                rememberComposableLambda(335045843, true, GuidePackagesSheetContent(displayGuide), `$composer`, 54),
                `$composer`,
                221238,
                12,
            )
        }
        `$composer`.endReplaceGroup()
        `$composer`.startReplaceGroup(-641034068)
        sourceInformation(`$composer`, "360@18760L319,357@18585L494")
        // The portfolio sheet likewise appears only when there are portfolio files.
        if (displayGuide.portfolioFiles.isNotEmpty()) {
            GuideTopSheetSurface(
                "作品样片",
                null,
                null,
                null,
                Modifier.testTag("guide-detail-portfolio"),
                rememberComposableLambda(-1809233270, true, GuidePortfolioSheetContent(displayGuide, previewingPortfolio), `$composer`, 54),
                `$composer`,
                221190,
                14,
            )
        }
        `$composer`.endReplaceGroup()
        // The reviews sheet is always shown; its content handles the no-review case with
        // placeholder rows.
        GuideTopSheetSurface(
            "评分与评价",
            null,
            displayGuide.ratingText + " / 5 · " + displayGuide.reviewCountText,
            null,
            Modifier.testTag("guide-detail-reviews"),
            rememberComposableLambda(-167059537, true, GuideReviewsSheetContent(displayGuide), `$composer`, 54),
            `$composer`,
            221190,
            10,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
