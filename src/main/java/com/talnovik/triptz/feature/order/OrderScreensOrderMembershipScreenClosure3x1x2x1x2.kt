/*
 * Composes the membership order body into the caller's column: a payment hero card with amount,
 * period and source order rows, an optional error line, a benefits sheet and, for pending orders,
 * a payment-method note. Values are read from the two state holders during composition, so a
 * change to either recomposes this body.
 */
package com.talnovik.triptz.feature.order

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.feature.guide.GuideInfoRow
import com.talnovik.triptz.feature.guide.GuideTopSheetSurface
import com.talnovik.triptz.feature.payment.OrderPaymentHeroCard

/** Page surface content of the membership order screen. */
internal class OrderScreensOrderMembershipScreenClosure3x1x2x1x2(
    private val isPending: Boolean,
    private val screenDetail: MutableState<OrderMembershipDetailPreview>,
    private val errorMessage: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(surfaceScope: ColumnScope) {
        OrderPaymentHeroCard(
            screenDetail.value.statusText,
            if (isPending) "支付成功后会立即回写到会员状态" else "会员权益已生效",
            screenDetail.value.planName,
            "会员权益会同步影响路线导出、行程配额与优先匹配能力。"
        ) {
            GuideInfoRow("金额", screenDetail.value.amountText)
            GuideInfoRow("周期", screenDetail.value.durationText)
            GuideInfoRow("来源订单", screenDetail.value.sourceOrderNo)
        }
        // A null message shows no error line.
        errorMessage.value?.let { message ->
            OrderCenterInlineState(message, "order-membership-detail-error")
        }
        GuideTopSheetSurface("权益概览", screenDetail.value.durationText) {
            // One line per benefit; an empty list leaves only the sheet header.
            screenDetail.value.benefits.forEach { benefit ->
                OrderSimpleLine(benefit)
            }
        }
        if (isPending) {
            // Shows only its title and text, since the content lambda is empty.
            GuideTopSheetSurface(
                "支付方式",
                "本轮只做手动续费，不引入自动续费与代扣设计。"
            ) { }
        }
    }
}
