/*
 * Fills the bottom dock row of the guide order detail screen with two equal-width buttons: a
 * secondary back button, and a primary button that either pays or goes back, depending on the
 * current detail's canPay flag.
 */
package com.talnovik.triptz.feature.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talnovik.triptz.feature.guide.GuidePrimaryButton
import com.talnovik.triptz.feature.guide.GuideSecondaryButton

/** Bottom dock buttons of the guide order detail screen: back, plus pay when payment is possible. */
internal class OrderScreensOrderGuideDetailScreenClosure5x1x5(
    private val isPending: Boolean,
    private val onBack: () -> Unit,
    private val onPay: (OrderGuideDetailPreview) -> Unit,
    private val screenDetail: MutableState<OrderGuideDetailPreview>
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(dockScope: RowScope) {
        // with(dockScope) brings RowScope into scope so Modifier.weight resolves; a weight of 1f
        // on each of the two buttons gives each half the row.
        with(dockScope) {
            GuideSecondaryButton(
                "返回订单",
                if (isPending) "order-guide-pending-back" else "order-guide-active-back-secondary",
                onBack,
                Modifier.weight(1f)
            )
            if (screenDetail.value.canPay) {
                GuidePrimaryButton(
                    "继续支付",
                    "order-guide-pending-pay",
                    remember(onPay, screenDetail) { { onPay(screenDetail.value) } },
                    Modifier.weight(1f)
                )
            } else {
                GuidePrimaryButton(
                    "返回订单",
                    "order-guide-active-back",
                    onBack,
                    Modifier.weight(1f)
                )
            }
        }
    }
}
