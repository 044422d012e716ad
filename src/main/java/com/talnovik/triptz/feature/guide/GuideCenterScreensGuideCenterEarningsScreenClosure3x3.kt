/*
 * Renders booking previews inside a column as disclosure rows showing booking number, buyer name
 * and total amount, separated by thin dividers, with a placeholder info row when there are no
 * bookings.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class GuideCenterScreensGuideCenterEarningsScreenClosure3x3(
    private val bookingPreviews: List<GuideCenterBookingPreview>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // An empty list skips the loop entirely, so this placeholder replaces the rows rather than
        // sitting above them.
        if (bookingPreviews.isEmpty()) {
            GuideInfoRow("\u6682\u65e0\u8ba2\u5355", "\u4ea7\u751f\u9884\u7ea6\u540e\u4f1a\u5728\u8fd9\u91cc\u5c55\u793a\u8ba2\u5355\u8d21\u732e")
        }
        // Each row's test tag appends the entry id to a fixed prefix so tests can find individual
        // bookings.
        bookingPreviews.forEachIndexed { index, entry ->
            GuideCenterDisclosureRow(
                title = entry.bookingNo,
                detail = entry.buyerDisplayName,
                value = entry.totalAmountText,
                testTag = "guide-center-earning-booking-" + entry.id,
            )
            // Dividers go between rows only, not after the last one.
            if (index != bookingPreviews.lastIndex) {
                GuideThinDivider()
            }
        }
    }
}
