/*
 * Renders the service-time section of the booking composer as a title row above a disclosure row
 * for the selected booking window. It reads the shared window and checkout states to choose the
 * row's title, subtitle, status and whether it can be tapped. Its only write is to the time-sheet
 * flag, which it sets to true on tap.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talnovik.triptz.ui.copy.MobileUxCopy

internal class GuidePublicScreensGuideBookingComposerScreenClosure6x1x2x1x2x1(
    private val bookingWindowState: MutableState<GuideBookingWindow?>,
    private val quoteForDisplay: GuideBookingQuote?,
    private val checkoutState: MutableState<GuideBookingCheckout?>,
    private val showTimeSheetState: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        GuideSectionTitleRow("服务时间", "可多选连续整点时段", null)
        // When there is no window, the title falls back to the copy helper and the subtitle to a
        // fixed retry hint. When there is a window, the hour count comes from the quote if one
        // exists and from the window otherwise.
        GuideDisclosureRow(
            title = bookingWindowState.value?.formatGuideBookingWindowRange()
                ?: MobileUxCopy.guideUnavailableSlot(),
            subtitle = bookingWindowState.value?.let { window ->
                "${quoteForDisplay?.hourCount ?: window.hourCount}小时 · 连续可约"
            } ?: "请稍后再试",
            status = when {
                // The checks run in order, so a missing window shows "--" even when a checkout is
                // present.
                bookingWindowState.value == null -> "--"
                checkoutState.value != null -> "已锁定"
                else -> "重选"
            },
            // The time sheet can only be reopened while a window is chosen and not yet locked by checkout.
            onClick = if (bookingWindowState.value == null || checkoutState.value != null) {
                null
            } else {
                // remember has no keys, so the same lambda instance is reused on every
                // recomposition. It holds the state object captured on first composition.
                val openTimeSheet = remember {
                    { showTimeSheetState.value = true }
                }
                openTimeSheet
            },
            testTag = "guide-booking-compose-open-time-sheet"
        )
    }
}
