/*
 * Fills the bottom dock row with a secondary and a primary button, each weighted 1f so they split
 * the row width evenly. When pending is true, the left button calls onBack and the right one is
 * labelled for paying. Otherwise, the left button opens the benefits sheet and the right one is
 * labelled for renewal.
 */
package com.talnovik.triptz.feature.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talnovik.triptz.feature.guide.GuidePrimaryButton
import com.talnovik.triptz.feature.guide.GuideSecondaryButton

// Bottom dock buttons: back/benefits on the left, pay/renew on the right.
internal class OrderScreensOrderMembershipScreenClosure3x1x3(
    private val pending: Boolean,
    private val onBack: () -> Unit,
    private val onPay: (OrderMembershipDetailPreview) -> Unit,
    private val screenDetail: MutableState<OrderMembershipDetailPreview>,
    private val sheet: MutableState<OrderGuideSheet?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        GuideSecondaryButton(
            text = if (pending) "返回订单" else "查看权益",
            testTag = if (pending) "order-membership-pending-back" else "order-membership-active-benefits",
            onClick = remember(pending, onBack) {
                {
                    if (pending) {
                        onBack()
                    } else {
                        // Writes the caller-owned sheet state rather than navigating, so the page
                        // stays open.
                        sheet.value = OrderGuideSheet.Benefits
                    }
                }
            },
            modifier = with(scope) { Modifier.weight(1f) },
        )
        // Both labels lead to the same onPay call; only the text and test tag depend on pending.
        GuidePrimaryButton(
            text = if (pending) "去支付" else "立即续费",
            testTag = if (pending) "order-membership-pending-pay" else "order-membership-active-renew",
            onClick = remember(onPay, screenDetail) {
                { onPay(screenDetail.value) }
            },
            modifier = with(scope) { Modifier.weight(1f) },
        )
    }
}
