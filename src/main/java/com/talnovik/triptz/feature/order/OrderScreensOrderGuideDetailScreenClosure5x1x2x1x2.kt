/*
 * Renders the body of an order guide detail inside a ColumnScope: a hero card, an optional inline
 * error, and then three GuideTopSheetSurface sections for the order summary, for cancellation
 * rules or after-sale records, and for the service package. Each invocation reads
 * screenDetail.value and errorMessage.value during composition, so assigning new values to those
 * MutableState holders recomposes this content. The isPending flag only switches the fixed wording
 * and chooses which text appears in the second section.
 */
package com.talnovik.triptz.feature.order

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.feature.guide.GuideInfoRow
import com.talnovik.triptz.feature.guide.GuideTopSheetSurface
import com.talnovik.triptz.feature.payment.OrderPaymentHeroCard
import com.talnovik.triptz.ui.theme.TriptzColors

internal class OrderScreensOrderGuideDetailScreenClosure5x1x2x1x2(
    private val isPending: Boolean,
    private val screenDetail: MutableState<OrderGuideDetailPreview>,
    private val errorMessage: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        with(scope) {
            OrderPaymentHeroCard(
                status = screenDetail.value.statusText,
                statusHint = screenDetail.value.statusHint,
                title = if (isPending) {
                    "服务前请确认订单信息"
                } else {
                    "订单已生效，继续确认服务偏好"
                },
                bodyText = if (isPending) {
                    "支付结果会自动同步到订单中心，完成后可继续回看订单详情与偏好恢复。"
                } else {
                    "订单进度、服务状态和售后记录会持续同步到这里。"
                },
                content = {
                    OrderGuideSummary(detail = screenDetail.value)
                },
            )
            // The error row appears only while errorMessage holds a non-null string. When it is
            // null, nothing is emitted and the summary section follows the hero card directly.
            errorMessage.value?.let { message ->
                OrderCenterInlineState(
                    message = message,
                    actionTestTag = "order-guide-detail-error",
                )
            }
            // The trailing slot shows tradeOrderNo next to the summary title, while bookingNo is
            // listed separately as a row.
            GuideTopSheetSurface(
                title = "订单摘要",
                trailing = screenDetail.value.tradeOrderNo,
            ) {
                GuideInfoRow(label = "预约单号", value = screenDetail.value.bookingNo)
                GuideInfoRow(label = "服务时段", value = screenDetail.value.timeText)
                // Both states show the same amountText, but it is labelled as payable while the
                // order is pending and as paid otherwise.
                GuideInfoRow(
                    label = if (isPending) "应付金额" else "实付金额",
                    value = screenDetail.value.amountText,
                )
                GuideInfoRow(label = "可退金额", value = screenDetail.value.refundableText)
            }
            GuideTopSheetSurface(
                title = if (isPending) "取消规则" else "售后记录",
                subtitle = if (isPending) {
                    "出发前 24 小时外可免费取消"
                } else {
                    "服务完成后 7 天内可申请售后"
                },
            ) {
                // A pending order always shows the cancellation note, even when afterSaleLines has
                // entries. A non-pending order with an empty list shows the no-records note
                // instead.
                if (isPending || screenDetail.value.afterSaleLines.isEmpty()) {
                    Text(
                        text = if (isPending) {
                            "临近时段会按服务准备成本结算。"
                        } else {
                            "当前暂无售后记录。"
                        },
                        color = TriptzColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Emits one OrderSimpleLine per after-sale entry, in list order.
                    screenDetail.value.afterSaleLines.forEach { line ->
                        OrderSimpleLine(title = line)
                    }
                }
            }
            GuideTopSheetSurface(
                title = "服务包",
            ) {
                // The package lines are rendered in every state. An empty list leaves this section
                // with only its title.
                screenDetail.value.packageLines.forEach { line ->
                    OrderSimpleLine(title = line)
                }
            }
        }
    }
}
