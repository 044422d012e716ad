package com.talnovik.triptz.feature.payment

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talnovik.triptz.feature.guide.GuideBottomDock
import com.talnovik.triptz.feature.order.OrderPaymentResultPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.ui.component.ScreenScaffold
import com.talnovik.triptz.ui.component.TriptzGlassCard
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.component.TripzPrimaryButton
import com.talnovik.triptz.ui.session.LocalAuthenticatedSessionAccess
import com.talnovik.triptz.ui.theme.Spacing
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.launch

/**
 * Recovery view shown while a started payment's final result is still unknown; it only re-queries
 * status and hands a successful result to onRefresh, leaving navigation to the caller.
 */
@Composable
private fun OrderPaymentRecoveryScreen(
    repository: PaylinkRepository,
    preview: OrderPaymentSessionPreview,
    onBackToOrders: () -> Unit,
    onRefresh: (OrderPaymentResultPreview) -> Unit,
) {
    val access = LocalAuthenticatedSessionAccess.current
    val coroutineScope = rememberCoroutineScope()
    var isRefreshing by remember { mutableStateOf(false) }
    // Holds the latest query failure; it is never cleared by a later success here, since a success
    // hands control to onRefresh instead.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // System back goes to the order list, the same target as tapping the card.
    BackHandler(onBack = onBackToOrders)

    ScreenScaffold(
        modifier = Modifier.testTag("order-payment-recovery"),
        containerColor = TriptzColors.BackgroundSecondary,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            TriptzPullToRefreshContainer(
                refreshing = isRefreshing,
                onRefresh = {
                    if (!isRefreshing) {
                        // Set before launching so a second pull or button tap in the same frame
                        // sees the flag and is ignored by the guard above.
                        isRefreshing = true
                        coroutineScope.launch {
                            // The lookup uses the order number and group flag from the entry
                            // preview, so a refresh always re-queries the same order regardless of
                            // what an earlier result returned.
                            when (val result = repository.getOrderPaymentStatus(preview.orderNo, preview.isGroup, access)) {
                                is PaymentStatusResult.Success -> {
                                    val statusPreview = result.value.toPreview()
                                    onRefresh(
                                        OrderPaymentResultPreview(
                                            orderNo = statusPreview.orderNo,
                                            epayNo = statusPreview.epayNo.ifBlank { preview.epayNo },
                                            resultCode = resolvePaymentResultCode(
                                                fallback = statusPreview.statusLabel,
                                                queryWalletStatus = statusPreview.walletStatus,
                                                queryOrderStatus = statusPreview.orderStatus,
                                            ),
                                            title = statusPreview.title,
                                            statusLabel = statusPreview.statusLabel,
                                            summary = statusPreview.summary,
                                            walletStatus = statusPreview.walletStatus,
                                            orderStatus = statusPreview.orderStatus,
                                            bankTradeNo = statusPreview.bankTradeNo.ifBlank { preview.bankTradeNo },
                                            failureReason = statusPreview.failureReason,
                                            isGroup = preview.isGroup,
                                        ),
                                    )
                                }
                                is PaymentStatusResult.Error -> errorMessage = result.message
                            }
                            // Reset only after the query returns, on both the success and the
                            // error branch, so the guard and the disabled button block overlapping
                            // queries for the whole round trip.
                            isRefreshing = false
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                strings = TriptzPullToRefreshStrings(semanticDescription = "正在同步支付结果"),
                indicatorTestTag = "order-payment-recovery-pull-refresh",
            ) {
                TriptzGlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("order-payment-recovery-card"),
                    padding = Spacing.space6,
                    onClick = onBackToOrders,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.space2)) {
                        Text(
                            text = "订单 ${preview.formattedOrderId}",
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

            GuideBottomDock(modifier = Modifier.align(Alignment.BottomCenter)) {
                TripzPrimaryButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("order-payment-recovery-sync"),
                    text = "继续同步支付结果",
                    enabled = !isRefreshing,
                    onClick = {
                        if (!isRefreshing) {
                            // Same guard as the pull-to-refresh path; both paths share
                            // isRefreshing, so neither can start a query while the other is
                            // running.
                            isRefreshing = true
                            coroutineScope.launch {
                                // This branch duplicates the pull-to-refresh handler, so any
                                // change to the mapping must be made in both places to keep the
                                // two triggers consistent.
                                when (val result = repository.getOrderPaymentStatus(preview.orderNo, preview.isGroup, access)) {
                                    is PaymentStatusResult.Success -> {
                                        val statusPreview = result.value.toPreview()
                                        onRefresh(
                                            OrderPaymentResultPreview(
                                                orderNo = statusPreview.orderNo,
                                                epayNo = statusPreview.epayNo.ifBlank { preview.epayNo },
                                                resultCode = resolvePaymentResultCode(
                                                    fallback = statusPreview.statusLabel,
                                                    queryWalletStatus = statusPreview.walletStatus,
                                                    queryOrderStatus = statusPreview.orderStatus,
                                                ),
                                                title = statusPreview.title,
                                                statusLabel = statusPreview.statusLabel,
                                                summary = statusPreview.summary,
                                                walletStatus = statusPreview.walletStatus,
                                                orderStatus = statusPreview.orderStatus,
                                                bankTradeNo = statusPreview.bankTradeNo.ifBlank { preview.bankTradeNo },
                                                failureReason = statusPreview.failureReason,
                                                isGroup = preview.isGroup,
                                            ),
                                        )
                                    }
                                    is PaymentStatusResult.Error -> errorMessage = result.message
                                }
                                isRefreshing = false
                            }
                        }
                    },
                )
            }
        }
    }
}
