/*
 * Renders a booking detail body from one GuideBuyerBookingPreview: a summary card followed by
 * titled, test-tagged sheets for booking info, cancellation rule, after-sales, service packages
 * and, when present, the buyer's review. Most sheet bodies are handed to sibling closure classes
 * that receive the same booking.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * The booking is captured at construction, so each invocation shows the preview this object was
 * built with.
 */
internal class GuideBuyerBookingScreensGuideBuyerBookingDetailScreenClosure2x1x1x1(
    private val activeBooking: GuideBuyerBookingPreview,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        GuideBuyerSummaryCard(activeBooking)

        // The content lambda builds a new closure object each time it runs and invokes it at once
        // with the sheet's receiver.
        GuideTopSheetSurface(
            title = "预约信息",
            subtitle = activeBooking.tradeOrderNo,
            modifier = Modifier.testTag("guide-buyer-booking-info"),
            content = { GuideBuyerBookingScreensGuideBuyerBookingDetailScreenClosure2x1x1x1x1(activeBooking)(this) },
        )

        GuideTopSheetSurface(
            title = "取消规则",
            trailing = activeBooking.cancellationRule,
            modifier = Modifier.testTag("guide-buyer-booking-cancel-rule"),
        ) {
            GuideBuyerInlineNotice(
                message = "当前预约按平台规则处理；开始前 48 小时可原路退款，剩余时间以平台订单规则为准。",
            )
        }

        GuideTopSheetSurface(
            title = "售后记录",
            trailing = activeBooking.afterSaleRule,
            modifier = Modifier.testTag("guide-buyer-booking-after-sales"),
            content = { GuideBuyerBookingScreensGuideBuyerBookingDetailScreenClosure2x1x1x1x2(activeBooking)(this) },
        )

        GuideTopSheetSurface(
            title = "服务包",
            modifier = Modifier.testTag("guide-buyer-booking-packages"),
            content = { GuideBuyerBookingScreensGuideBuyerBookingDetailScreenClosure2x1x1x1x3(activeBooking)(this) },
        )

        // This sheet is emitted only when review is non-null, and its subtitle interpolates
        // review.rating into fixed text.
        activeBooking.review?.let { review ->
            GuideTopSheetSurface(
                title = "我的评价",
                subtitle = "已提交 ${review.rating} 分",
                modifier = Modifier.testTag("guide-buyer-booking-review-submitted"),
                content = { GuideBuyerBookingScreensGuideBuyerBookingDetailScreenClosure2x1x1x1x4x1(review)(this) },
            )
        }
    }
}
