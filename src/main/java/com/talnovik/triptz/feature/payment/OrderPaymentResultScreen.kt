/*
 * Draws the final payment result page from an OrderPaymentResultPreview. The page has a header
 * with a short status tag, a card with title, body text, status, amount and order number, and two
 * docked buttons. All wording except the result's own fields comes from
 * resolveOrderPaymentResultUx, keyed only by status, so two results with the same status share
 * copy. Beyond the remembered copy and the scroll position the screen holds no state, and what
 * onPrimary and onBackToOrders do is left to the caller.
 */
package com.talnovik.triptz.feature.payment

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talnovik.triptz.feature.guide.GuideBottomDock
import com.talnovik.triptz.feature.guide.GuidePageHeader
import com.talnovik.triptz.feature.guide.GuidePageSurface
import com.talnovik.triptz.feature.guide.guideBottomDockContentPadding
import com.talnovik.triptz.feature.guide.GuidePrimaryButton
import com.talnovik.triptz.feature.guide.GuideSecondaryButton
import com.talnovik.triptz.feature.order.OrderPaymentResultPreview
import com.talnovik.triptz.feature.order.OrderPaymentStatusPreview
import com.talnovik.triptz.ui.component.ScreenScaffold
import com.talnovik.triptz.ui.theme.TriptzColors
import com.talnovik.triptz.ui.theme.TriptzFonts

/**
 * Takes a fully built result and two callbacks and never fetches anything itself, so a refreshed
 * status reaches this page only as a new result argument.
 */
@Composable
internal fun OrderPaymentResultScreen(
    result: OrderPaymentResultPreview,
    onBackToOrders: () -> Unit,
    onPrimary: () -> Unit,
) {
    // The UX descriptor is recomputed only when the status changes, so recompositions from
    // scrolling or other state reuse the same instance.
    val ux = remember(result.status) { resolveOrderPaymentResultUx(result.status) }
    // Only the two in-progress statuses show a spinner. Paid, Closed, Failed and Unknown show the
    // title alone, even though Unknown shares the refresh labels of the in-progress states.
    val showSpinner = result.status == OrderPaymentStatusPreview.Pending || result.status == OrderPaymentStatusPreview.Paying
    // 返回键 = 前往订单，单一回退语义；本页不持有其它返回分支。
    BackHandler(onBack = onBackToOrders)

    ScreenScaffold(
        modifier = Modifier.testTag("order-payment-result"),
        containerColor = TriptzColors.backgroundSecondary,
    ) {
        // The Box lets the bottom dock overlay the scrolling column; the column's bottom padding
        // keeps its last content from being hidden behind the dock.
        Box(modifier = Modifier.fillMaxSize()) {
            // verticalScroll is applied before the padding, so the bottom padding belongs to the
            // scrolled content and comes into view at the end rather than shrinking the viewport.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = guideBottomDockContentPadding()),
            ) {
                // The header's back action goes to the orders list, matching the system back
                // handler, so both exits behave the same.
                GuidePageHeader(
                    "支付结果",
                    null,
                    headerTag = "order-payment-result-header",
                    onBack = onBackToOrders,
                    trailing = {
                        Text(
                            ux.tagText,
                            style = TriptzFonts.smallRegular,
                            color = TriptzColors.textSecondary,
                        )
                    },
                )

                GuidePageSurface(padding = 12.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (showSpinner) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = TriptzColors.brandPrimary,
                                strokeWidth = 2.dp,
                            )
                        }
                        // The spacer stays in the row even without a spinner, collapsing to zero
                        // width so the title keeps the same start position in both cases.
                        Spacer(Modifier.width(if (showSpinner) 8.dp else 0.dp))
                        // The title carries a test tag so tests can check which status copy was
                        // chosen.
                        Text(
                            ux.title,
                            style = TriptzFonts.bodyBold,
                            color = TriptzColors.textPrimary,
                            modifier = Modifier.testTag("order-payment-result-title"),
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        ux.bodyText,
                        style = TriptzFonts.smallRegular.copy(lineHeight = 18.sp, color = TriptzColors.textSecondary),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The status, amount and order number are shown as plain text under the message
                    // so the user can match this result to an order.
                    Text(
                        "${result.statusText} · ${result.amountText}",
                        style = TriptzFonts.bodyBold,
                        color = TriptzColors.textPrimary,
                        modifier = Modifier.testTag("order-payment-result-status"),
                    )
                    // The order number is taken from the result rather than from a session, and it
                    // is shown without a label.
                    Text(
                        result.orderNo,
                        style = TriptzFonts.smallRegular,
                        color = TriptzColors.textSecondary,
                    )
                }
            }

            // Actions pinned to the bottom of the page: the return entry is always shown, whatever
            // the status; the primary action's target depends on the routing in OrderPaymentFlow.
            GuideBottomDock(
                modifier = Modifier.align(alignment = Alignment.BottomCenter),
            ) {
                // Both buttons take weight 1f, so they split the dock's width evenly. The
                // secondary label varies only for Paid, which reads 回到我的订单 instead of 回到订单.
                GuideSecondaryButton(
                    text = ux.secondaryActionText,
                    testTag = "order-payment-result-back-to-orders",
                    onClick = onBackToOrders,
                    modifier = Modifier.weight(1f),
                )
                // The primary label depends on status: Failed reads 继续恢复, Pending reads 刷新结果 and
                // Paid reads 查看订单. onPrimary is the same callback in every case, so the caller
                // must branch on the status for the action to match the label.
                GuidePrimaryButton(
                    text = ux.primaryActionText,
                    testTag = "order-payment-result-primary",
                    onClick = onPrimary,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
