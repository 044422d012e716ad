/*
 * Shows the recovery page for a payment whose outcome is not yet known: a card with the order
 * number and either a default hint or the last sync error, over a pull-to-refresh container, with
 * a sync button docked at the bottom. Both the pull gesture and the button call the same refresh
 * lambda. That lambda passes this screen's remembered refreshing flag and error state into
 * refreshResult. refreshResult flips the flag, writes any error, and on success calls onRefresh
 * with the mapped result. Tapping the card and pressing system back both lead to onBackToOrders.
 */
package com.talnovik.triptz.feature.payment

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talnovik.triptz.feature.guide.GuideBottomDock
import com.talnovik.triptz.feature.guide.GuidePrimaryButton
import com.talnovik.triptz.feature.guide.GuideSurfaceCard
import com.talnovik.triptz.feature.order.OrderPaymentResultPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.ui.component.ScreenScaffold
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.session.LocalAuthenticatedSessionAccess
import com.talnovik.triptz.ui.theme.Spacing
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Recovery view shown while a started payment's final result is still unknown; it only re-queries
 * status through refreshResult and hands a successful result to onRefresh, leaving navigation to
 * the caller.
 */
@Composable
internal fun OrderPaymentRecoveryScreen(
    repository: PaylinkRepository?,
    preview: OrderPaymentSessionPreview,
    onBackToOrders: () -> Unit,
    onRefresh: (OrderPaymentResultPreview) -> Unit,
) {
    // The session access is read from the composition local here and passed on, so refreshResult
    // can check the signed-in owner both before and after each sync.
    val access = LocalAuthenticatedSessionAccess.current
    // The remembered scope is tied to this composable, so the sync coroutine that refreshResult
    // launches in it is cancelled if the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The MutableState object itself is kept, not just its value, because refreshResult writes to
    // it; the delegated isRefreshing below only reads it for the indicator and the button.
    val isRefreshingState = remember { mutableStateOf(false) }
    val isRefreshing by isRefreshingState
    // Holds the latest query failure; it is never cleared by a later success here, since a success
    // hands control to onRefresh instead.
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val errorMessage by errorMessageState
    // The pull and the button share one refresh, and refreshResult ignores a call while one is in
    // flight, so neither can start a query while the other is running. It always re-queries the
    // order of the entry preview.
    val refresh = {
        refreshResult(repository, access, coroutineScope, isRefreshingState, errorMessageState, preview, onRefresh)
    }

    // System back goes to the order list, the same target as tapping the card.
    BackHandler(onBack = onBackToOrders)

    ScreenScaffold(
        modifier = Modifier.testTag("order-payment-recovery"),
        containerColor = TriptzColors.BackgroundSecondary,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // refreshing follows the same flag that refreshResult sets inside its coroutine, so
            // the pull indicator stays visible for the whole sync.
            TriptzPullToRefreshContainer(
                refreshing = isRefreshing,
                onRefresh = refresh,
                modifier = Modifier.fillMaxSize(),
                strings = TriptzPullToRefreshStrings(refreshing = "正在同步支付结果"),
                testTag = "order-payment-recovery-pull-refresh",
            ) {
                GuideSurfaceCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(Spacing.space6)
                        .clickable(onClick = onBackToOrders)
                        .testTag("order-payment-recovery-card"),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.space2)) {
                        // The order number always comes from the entry preview and does not change
                        // after a refresh, since a successful refresh is handed to onRefresh
                        // rather than written back here.
                        Text(
                            text = "订单 ${preview.paymentOrderNo}",
                            style = MaterialTheme.typography.titleMedium,
                            color = TriptzColors.TextPrimary,
                        )
                        // When a query has failed, its message replaces the default hint and is
                        // drawn in the error color.
                        Text(
                            text = errorMessage ?: "已发起支付，继续同步后续结果。",
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (errorMessage == null) TriptzColors.TextSecondary else TriptzColors.Error,
                        )
                    }
                }
            }

            // The dock is a sibling of the refresh container inside the outer Box, aligned to its
            // bottom, so it overlays the page rather than moving with the pulled content.
            GuideBottomDock(modifier = Modifier.align(Alignment.BottomCenter)) {
                // enabled is the inverse of the refreshing flag, so the button is disabled for the
                // same span in which refreshResult would ignore a call.
                GuidePrimaryButton(
                    modifier = Modifier.fillMaxWidth(),
                    testTag = "order-payment-recovery-sync",
                    text = "继续同步支付结果",
                    enabled = !isRefreshing,
                    onClick = refresh,
                )
            }
        }
    }
}
