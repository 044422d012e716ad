/*
 * Draws the booking detail page body inside a caller's column: an identity card, an optional error
 * card, a buyer info section and a service package section. All data is read from the two
 * MutableState holders during composition, so a change to either one redraws this content.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * 预约详情页主体内容：身份卡、操作错误卡、买家信息分组、服务包分组。
 */
internal class GuideCenterScreensGuideCenterBookingDetailScreenClosure3x1x1x1(
    private val bookingForDisplay: MutableState<GuideCenterBookingPreview>,
    private val actionError: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(pageScope: ColumnScope) {
        // The card title joins the buyer and guide display names with " · ". The action tag comes
        // from the booking's action value.
        GuideCenterIdentityCard(
            bookingForDisplay.value.buyerDisplayName + " · " + bookingForDisplay.value.guideDisplayName,
            bookingForDisplay.value.timeText,
            bookingForDisplay.value.bookingNo,
            bookingForDisplay.value.totalAmountText,
            bookingForDisplay.value.action.toGuideCenterActionTag(),
        )
        // True only when the error is non-null and has visible text. A null or blank error shows
        // no card.
        if (actionError.value?.isBlank() == false) {
            GuideSurfaceCard {
                Text(
                    text = actionError.value ?: "订单操作失败",
                    color = TriptzColors.like,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        GuideTopSheetSurface(
            "买家信息",
            "集合点与偏好说明放在这里",
        ) {
            GuideInfoRow(
                "订单号",
                bookingForDisplay.value.tradeOrderNo,
            )
            GuideInfoRow(
                "会话 ID",
                bookingForDisplay.value.conversationId,
            )
            GuideInfoRow(
                "状态",
                bookingForDisplay.value.statusText + " / " + bookingForDisplay.value.fulfillmentStatusText,
            )
        }
        GuideTopSheetSurface(
            "服务包",
        ) {
            // An empty package list shows one placeholder row instead of cards. The loop below
            // then draws nothing.
            if (bookingForDisplay.value.packages.isEmpty()) {
                GuideInfoRow(
                    "暂无服务包",
                    "本单仅包含基础按小时服务",
                )
            }
            // Draws one package card per entry, in list order.
            for (item: GuidePackagePreview in bookingForDisplay.value.packages) {
                GuidePackageCard(item)
            }
        }
    }
}
