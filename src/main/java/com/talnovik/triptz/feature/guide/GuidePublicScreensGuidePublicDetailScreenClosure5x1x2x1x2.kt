package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(surfaceScope: ColumnScope) {
        GuideHeroCard(displayGuide, Modifier.testTag("guide-detail-hero"))
        GuideTopSheetSurface(
            "服务信息",
            displayGuide.regionName,
            "评分 " + displayGuide.ratingText,
            null,
            Modifier.testTag("guide-detail-service-info"),
        ) { GuidePublicScreensGuidePublicDetailScreenClosure5x1x2x1x2x1(displayGuide)(this) }
        val availability = displayGuide.availability
        // State values are read here during composition so changes to them recompose this body and
        // reach the calendar.
        val selectedDate = selectedServiceDate.value
        val calendarMonth = serviceCalendarMonth.value
        val selectedSlotId = selectedServiceSlotId.value
        // Every state object the date handler writes is a key; if any is replaced the handler is
        // rebuilt to capture the new one.
        // Picking a date sets the month from that date, so choosing 3 March while viewing February
        // moves the calendar to March.
        val onDateSelected = remember(
            selectedServiceDate, serviceCalendarMonth, selectedServiceSlotId, selectedServiceWindow, showServiceTimeSheet,
        ) {
            // Picking a date selects its first slot and opens the time sheet when the date has slots.
            { date: LocalDate, dateSlots: List<GuideAvailabilityPreview> ->
                selectedServiceDate.value = date
                serviceCalendarMonth.value = YearMonth.from(date)
                val firstSlot = dateSlots.firstOrNull()
                selectedServiceSlotId.value = firstSlot?.id
                selectedServiceWindow.value = firstSlot?.let { it.toGuideBookingWindowOrNull() ?: it.toGuideBookingWindow() }
                if (dateSlots.isNotEmpty()) {
                    // The time sheet only opens when the date has slots; an empty date clears the
                    // slot and window but leaves the sheet state as is.
                    showServiceTimeSheet.value = true
                }
            }
        }
        // The month handler does not write the time sheet state, so that state is not one of its
        // keys.
        // Switching month resets the date to day 1 of that month and clears slot and window, so no
        // slot from the old month stays selected.
        val onCalendarMonthChanged = remember(
            serviceCalendarMonth, selectedServiceDate, selectedServiceSlotId, selectedServiceWindow,
        ) {
            // Switching month moves the selection to its first day and clears the chosen slot.
            { month: YearMonth ->
                serviceCalendarMonth.value = month
                selectedServiceDate.value = month.atDay(1)
                selectedServiceSlotId.value = null
                selectedServiceWindow.value = null
            }
        }
        GuideServiceCalendarCard(
            availability,
            selectedDate,
            calendarMonth,
            selectedSlotId,
            guideTimeZone,
            serviceToday,
            onDateSelected,
            onCalendarMonthChanged,
            Modifier.testTag("guide-detail-availability"),
        )
        // The packages sheet is skipped entirely when the guide has no packages, instead of
        // showing an empty section.
        if (displayGuide.packages.isNotEmpty()) {
            GuideTopSheetSurface(
                "可加服务包",
                "下单时可叠加选择",
                null,
                null,
                Modifier.testTag("guide-detail-packages"),
            ) { GuidePackagesSheetContent(displayGuide)(this) }
        }
        // The portfolio sheet likewise appears only when there are portfolio files.
        if (displayGuide.portfolioFiles.isNotEmpty()) {
            GuideTopSheetSurface(
                "作品样片",
                null,
                null,
                null,
                Modifier.testTag("guide-detail-portfolio"),
            ) { GuidePortfolioSheetContent(displayGuide, previewingPortfolio)(this) }
        }
        // The reviews sheet is always shown; its content handles the no-review case with
        // placeholder rows.
        GuideTopSheetSurface(
            "评分与评价",
            null,
            displayGuide.ratingText + " / 5 · " + displayGuide.reviewCountText,
            null,
            Modifier.testTag("guide-detail-reviews"),
        ) { GuideReviewsSheetContent(displayGuide)(this) }
    }
}
