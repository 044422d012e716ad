/*
 * Runs the order centre and the screens it opens, switching between them through one remembered
 * OrderDestination held in OrderFlow. Opening an order first fetches its full detail, and the
 * detail's business type picks the guide or membership screen. Each detail screen refreshes itself
 * by id and turns a pending order into a cashier session for the payment flow. The conversion
 * functions at the end map the serializable list items and details into the previews these screens
 * draw, filling nulls with empty text or zero amounts. Every load runs through runCatching, and
 * failures become classified user messages or a fixed fallback text.
 */
package com.talnovik.triptz.feature.order

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.format.CurrencyFormat
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.guide.GuideBottomDock
import com.talnovik.triptz.feature.guide.GuideBuyerBookingDestination
import com.talnovik.triptz.feature.guide.GuideBuyerBookingsFlow
import com.talnovik.triptz.feature.guide.GuideInfoRow
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.guide.GuideSecondaryButton
import com.talnovik.triptz.feature.guide.toGuideBuyerBookingPreview
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.payment.OrderPaymentDestination
import com.talnovik.triptz.feature.payment.OrderPaymentFlow
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.resolveTriptzPageStateDecision
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.launch

/**
 * The order centre and what opens from it: guide and membership order details, the booking
 * conversation and the payment flow. Leaving the centre calls [onBack]; renewing a membership is
 * the membership centre's, through [onRenewMembership].
 */
@Composable
fun OrderFlow(
    orderRepository: OrderRepository,
    paymentRepository: PaylinkRepository,
    guideRepository: GuideRepository,
    onBack: () -> Unit,
    onFindGuide: () -> Unit,
    onRenewMembership: () -> Unit,
    initialDestination: OrderDestination = OrderDestination.Center,
    onOpenChat: (String) -> Unit = {},
) {
    // Only the first composition reads initialDestination; later changes to that argument are
    // ignored because remember has no key.
    val destination = remember { mutableStateOf(initialDestination) }
    val scope = rememberCoroutineScope()
    // Hoisted here rather than kept in the centre screen, so a failed open can set it from the
    // launched coroutine and the centre shows it. Only a later successful open clears it.
    val openError = remember { mutableStateOf<String?>(null) }
    // The flow is drawn over its host; it takes every touch so nothing below reacts.
    Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) {}) {
    // Each branch is its own composition group, so switching away drops the centre's remembered
    // keyword, segment and list, and coming back starts them afresh.
    when (val current = destination.value) {
        OrderDestination.Center -> OrderCenterScreen(
            repository = orderRepository,
            onBack = onBack,
            onFindGuide = onFindGuide,
            openError = openError,
            onOpenOrder = { item ->
                scope.launch {
                    // The list item is not enough to open a screen; the full detail is fetched so
                    // its own businessType decides the branch.
                    runCatching { orderRepository.getMyOrderDetail(item.id) }
                        .onSuccess { detail ->
                            openError.value = null
                            // Only the exact value "membership" leads to the membership screen;
                            // any other business type falls through to the guide detail.
                            destination.value = if (detail.businessType == MembershipBusinessType) {
                                OrderDestination.Membership(detail.toOrderMembershipDetailPreview())
                            } else {
                                OrderDestination.GuideDetail(detail.toOrderGuideDetailPreview())
                            }
                        }
                        .onFailure { error ->
                            openError.value = AppLoadFailureClassifier.classify(error)?.toSafeUserMessage() ?: "订单详情加载失败，请稍后重试"
                        }
                }
            },
        )

        is OrderDestination.GuideDetail -> OrderGuideDetailScreen(
            detail = current.detail,
            repository = orderRepository,
            onBack = { destination.value = OrderDestination.Center },
            onPay = { detail ->
                detail.toPaymentSession()?.let { session ->
                    destination.value = OrderDestination.Payment(OrderPaymentDestination.Cashier(session))
                }
            },
            onOpenConversation = { detail ->
                val bookingId = detail.guideBookingId ?: return@OrderGuideDetailScreen
                scope.launch {
                    // The order detail is kept in the new destination so the conversation can
                    // return to that same detail when it closes.
                    runCatching { guideRepository.getMyGuideBooking(bookingId) }
                        .onSuccess { booking ->
                            destination.value = OrderDestination.GuideBookingConversation(detail, booking.toGuideBuyerBookingPreview())
                        }
                }
            },
        )

        is OrderDestination.GuideBookingConversation -> GuideBuyerBookingsFlow(
            repository = guideRepository,
            initialDestination = GuideBuyerBookingDestination.Conversation(current.booking),
            onDestinationChange = { next ->
                if (next == null) destination.value = OrderDestination.GuideDetail(current.orderDetail)
            },
            onOpenChat = onOpenChat,
        )

        is OrderDestination.Membership -> OrderMembershipScreen(
            detail = current.detail,
            repository = orderRepository,
            onBack = { destination.value = OrderDestination.Center },
            onPay = { detail ->
                // A pending order pays its own payment order; an active one renews through the
                // membership centre.
                val session = detail.toPaymentSession()
                if (detail.pendingPayment && session != null) {
                    // A cashier session is chosen only when both conditions hold. A pending order
                    // whose payment order number is null or blank has no session, so it takes the
                    // renew path like an active one.
                    destination.value = OrderDestination.Payment(OrderPaymentDestination.Cashier(session))
                } else {
                    // Leaves this flow's destination unchanged; what happens next belongs to the
                    // caller.
                    onRenewMembership()
                }
            },
        )

        // Leaving the payment flow, or its "back to orders", returns to the (reloaded) centre.
        is OrderDestination.Payment -> OrderPaymentFlow(
            repository = paymentRepository,
            destination = current.destination,
            onDestinationChange = { next ->
                destination.value = next?.let(OrderDestination::Payment) ?: OrderDestination.Center
            },
            onBackToOrders = { destination.value = OrderDestination.Center },
        )
    }
    }
}

/** The list with keyword search and segments; the keyword and segment go to the server. */
@Composable
internal fun OrderCenterScreen(
    repository: OrderRepository,
    onBack: () -> Unit,
    onFindGuide: () -> Unit,
    openError: MutableState<String?>,
    onOpenOrder: (OrderCenterItemPreview) -> Unit,
) {
    // The raw text is kept as typed; only the query built from it is trimmed.
    val keywordState = remember { mutableStateOf("") }
    val segmentState = remember { mutableStateOf(OrderCenterSegments.All) }
    // Bumping this value re-runs the load for an unchanged keyword and segment.
    val reloadVersionState = remember { mutableStateOf(0) }
    // Not cleared when a load fails, so the last good list stays available alongside the failure.
    val items = remember { mutableStateOf<List<OrderCenterItemPreview>>(emptyList()) }
    // Starts true so the first frame counts as initial loading rather than as an empty result.
    val isLoading = remember { mutableStateOf(true) }
    val failure = remember { mutableStateOf<AppLoadFailure?>(null) }
    // For example, typing "  A12 " gives the keyword "A12", and typing only spaces gives "".
    val query = OrderCenterQuery(keywordState.value.trim(), segmentState.value)
    // Restarts whenever the query key compares unequal to the previous one or the version changes.
    // A restart cancels the load still in flight, so typing quickly leaves only the latest query
    // to finish.
    LaunchedEffect(query, reloadVersionState.value) {
        isLoading.value = true
        // A blank keyword is sent as null, so the server gets no keyword filter at all rather than
        // an empty one.
        runCatching { repository.getMyOrders(keyword = query.keyword.ifBlank { null }, segment = query.segment) }
            .onSuccess { page ->
                items.value = page.items.map { it.toOrderCenterItemPreview() }
                // Cleared only on success, so a retry that succeeds removes an earlier failure
                // state.
                failure.value = null
            }
            .onFailure { error -> failure.value = AppLoadFailureClassifier.classify(error) ?: AppLoadFailure.LoadFailed }
        // Runs after either outcome, so a failure never leaves the page in the loading state.
        isLoading.value = false
    }
    BackHandler(onBack = onBack)
    // With keyword "" and segment All an empty result is treated as unfiltered and resolves to the
    // natural OrderEmpty kind. Any keyword or other segment marks it as filtered instead.
    val decision = resolveTriptzPageStateDecision(
        hasContent = items.value.isNotEmpty(),
        isInitialLoading = isLoading.value && items.value.isEmpty(),
        failure = failure.value,
        isFiltered = query.keyword.isNotEmpty() || query.segment != OrderCenterSegments.All,
        naturalEmptyKind = TriptzStateKind.OrderEmpty,
    )
    Box(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("order-center")) {
        // Gets the state holders themselves, not their values, so the content can change the
        // keyword, segment and reload version. The returned function is applied to this Box's
        // scope.
        OrderScreensOrderCenterScreenClosure2x2(
            onBack, decision, onFindGuide, keywordState, segmentState, reloadVersionState, items.value, onOpenOrder,
        )(this)
        // Drawn last so it sits over the list at the bottom. No retry is passed, so it stays until
        // a later open succeeds.
        openError.value?.let { message ->
            Box(modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                OrderCenterInlineState(message = message, actionTestTag = "order-center-open-error")
            }
        }
    }
}

/** Guide order detail: pending orders continue payment, active ones show summary and after-sale lines. */
@Composable
internal fun OrderGuideDetailScreen(
    detail: OrderGuideDetailPreview,
    repository: OrderRepository,
    onBack: () -> Unit,
    onPay: (OrderGuideDetailPreview) -> Unit,
    onOpenConversation: (OrderGuideDetailPreview) -> Unit,
) {
    // Keyed by id, so a different order resets the screen to the passed preview before its refresh
    // arrives.
    val screenDetail = remember(detail.id) { mutableStateOf(detail) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Starts from the preview already passed in and replaces it with a fresh fetch. A failure
    // keeps the old preview and only sets the message.
    LaunchedEffect(detail.id) {
        runCatching { repository.getMyOrderDetail(detail.id) }
            .onSuccess {
                screenDetail.value = it.toOrderGuideDetailPreview()
                errorMessage.value = null
            }
            .onFailure { error -> errorMessage.value = AppLoadFailureClassifier.classify(error)?.toSafeUserMessage() ?: "订单详情刷新失败" }
    }
    BackHandler(onBack = onBack)
    // Both the body and the dock read this same flag, so they always agree on whether the order is
    // still payable.
    val isPending = screenDetail.value.canPay
    Box(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("order-guide-detail")) {
        OrderScreensOrderGuideDetailScreenClosure5x1x2(isPending, onBack, screenDetail, errorMessage)(this)
        Column(modifier = Modifier.align(Alignment.BottomCenter)) {
            // The button appears only when a booking id exists; OrderFlow also returns early
            // without one.
            if (screenDetail.value.guideBookingId != null) {
                TextButton(
                    onClick = { onOpenConversation(screenDetail.value) },
                    modifier = Modifier.align(Alignment.End).padding(end = 12.dp).testTag("order-guide-conversation"),
                ) { Text("联系向导") }
            }
            // Gets the state holder rather than its value, so the dock's pay action reads the
            // latest refreshed detail.
            GuideBottomDock { OrderScreensOrderGuideDetailScreenClosure5x1x5(isPending, onBack, onPay, screenDetail)(this) }
        }
    }
}

/** Membership order detail: pending orders pay, active ones show the benefits or renew. */
@Composable
internal fun OrderMembershipScreen(
    detail: OrderMembershipDetailPreview,
    repository: OrderRepository,
    onBack: () -> Unit,
    onPay: (OrderMembershipDetailPreview) -> Unit,
) {
    // Keyed by id like the guide screen, so a new order starts from its own passed preview.
    val screenDetail = remember(detail.id) { mutableStateOf(detail) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Null means no sheet is open; the dock content gets this holder, and the dialog below opens
    // while it holds Benefits.
    val sheet = remember { mutableStateOf<OrderGuideSheet?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    // Pull-to-refresh bumps this, which re-keys the effect below and fetches the detail again.
    val reloadVersion = remember { mutableStateOf(0) }
    // refreshing is raised for the whole fetch and lowered after either outcome, so the refresh
    // indicator always ends.
    LaunchedEffect(detail.id, reloadVersion.value) {
        refreshing.value = true
        runCatching { repository.getMyOrderDetail(detail.id) }
            .onSuccess {
                screenDetail.value = it.toOrderMembershipDetailPreview()
                errorMessage.value = null
            }
            .onFailure { error -> errorMessage.value = AppLoadFailureClassifier.classify(error)?.toSafeUserMessage() ?: "订单详情刷新失败" }
        refreshing.value = false
    }
    BackHandler(onBack = onBack)
    // Mirrors canPay through toOrderMembershipDetailPreview, so it drives both the body and the
    // dock from the refreshed detail.
    val pending = screenDetail.value.pendingPayment
    Box(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("order-membership-detail")) {
        com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer(
            refreshing = refreshing.value,
            onRefresh = { reloadVersion.value += 1 },
        ) { OrderScreensOrderMembershipScreenClosure3x1x2(pending, onBack, screenDetail, errorMessage)(this) }
        GuideBottomDock(modifier = Modifier.align(Alignment.BottomCenter)) {
            OrderScreensOrderMembershipScreenClosure3x1x3(pending, onBack, onPay, screenDetail, sheet)(this)
        }
    }
    // Drawn outside the Box as a dialog, so it covers both the content and the dock.
    if (sheet.value == OrderGuideSheet.Benefits) {
        AlertDialog(
            onDismissRequest = { sheet.value = null },
            title = { Text("会员权益") },
            text = {
                Column(modifier = Modifier.testTag("order-membership-benefits")) {
                    // An empty benefits list gives a dialog with a title and button but no lines.
                    screenDetail.value.benefits.forEach { OrderSimpleLine(it) }
                }
            },
            confirmButton = { TextButton(onClick = { sheet.value = null }) { Text("知道了") } },
        )
    }
}

/**
 * Fully controlled: the field shows only what the caller passes back, so the caller must store
 * each change for typing to appear.
 */
@Composable
internal fun OrderCenterSearchBar(keyword: String, onKeywordChange: (String) -> Unit) {
    // The Search IME action changes only the keyboard key; the query changes as soon as the
    // keyword state does.
    OutlinedTextField(
        value = keyword,
        onValueChange = onKeywordChange,
        placeholder = { Text("搜索订单号、向导或会员") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(),
        modifier = Modifier.fillMaxWidth().testTag("order-center-search"),
    )
}

/**
 * List order is the display order of the segment bar, and each pair maps a segment value to its
 * label.
 */
private val orderCenterSegmentLabels = listOf(
    OrderCenterSegments.All to "全部",
    OrderCenterSegments.PendingPayment to "待支付",
    OrderCenterSegments.InProgress to "进行中",
    OrderCenterSegments.Completed to "已完成",
    OrderCenterSegments.AfterSale to "售后",
)

/**
 * Compares plain strings, so selectedTab must equal one of the segment values exactly or no
 * segment is shown as selected.
 */
@Composable
internal fun OrderCenterSegmentBar(selectedTab: String, onTabSelected: (String) -> Unit) {
    // Scrolls sideways so all five segments stay reachable on narrow screens.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The segment value also goes into the test tag, giving each segment its own tag.
        orderCenterSegmentLabels.forEach { (segment, label) ->
            val selected = segment == selectedTab
            Text(
                text = label,
                color = if (selected) TriptzColors.brandGreenDark else TriptzColors.textSecondary,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) TriptzColors.backgroundPrimary else TriptzColors.backgroundSecondary)
                    .clickable { onTabSelected(segment) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag("order-center-segment-$segment"),
            )
        }
    }
}

@Composable
internal fun OrderCenterRow(itemPreview: OrderCenterItemPreview, onOpenOrder: (OrderCenterItemPreview) -> Unit) {
    // The whole row is clickable and passes the preview itself, so OrderFlow gets the id it needs
    // for the detail fetch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenOrder(itemPreview) }
            .padding(vertical = 10.dp)
            .testTag("order-center-row-${itemPreview.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes the text column take all the free width, which keeps the amount column at
        // the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(itemPreview.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = TriptzColors.textPrimary)
            Text(itemPreview.subtitle, style = MaterialTheme.typography.bodySmall, color = TriptzColors.textSecondary)
            Text(itemPreview.statusText, style = MaterialTheme.typography.labelSmall, color = TriptzColors.brandGreenDark)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(itemPreview.amountText, style = MaterialTheme.typography.titleSmall, color = TriptzColors.textPrimary)
            Text(itemPreview.actionText, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textSecondary)
        }
    }
}

/** An inline message, with a retry link when [onRetry] is given; [actionTestTag] tags it. */
@Composable
internal fun OrderCenterInlineState(message: String, actionTestTag: String, onRetry: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TriptzColors.backgroundPrimary)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag(actionTestTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight keeps space for the retry button, so long messages wrap instead of pushing it
        // out.
        Text(message, color = TriptzColors.danger, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        if (onRetry != null) {
            TextButton(onClick = onRetry) { Text("重试") }
        }
    }
}

@Composable
internal fun OrderSimpleLine(title: String) {
    Text(
        text = title,
        color = TriptzColors.textPrimary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    )
}

@Composable
internal fun OrderGuideSummary(detail: OrderGuideDetailPreview) {
    GuideInfoRow(label = "向导", value = detail.guideName)
    GuideInfoRow(label = "订单号", value = detail.tradeOrderNo)
}

/**
 * The only business type value compared in this file; every other value is handled as a guide
 * booking.
 */
internal const val MembershipBusinessType = "membership"

/**
 * The list item carries no amount field; amountText is taken from the business preview as is.
 */
internal fun CustomerTradeOrderListItem.toOrderCenterItemPreview(): OrderCenterItemPreview =
    OrderCenterItemPreview(
        id = id,
        businessType = if (businessType == MembershipBusinessType) OrderBusinessTypePreview.Membership else OrderBusinessTypePreview.GuideBooking,
        title = business.primaryTitle,
        subtitle = business.secondaryText.orEmpty(),
        statusText = statusText,
        amountText = business.amountText,
        actionText = when {
            // Checked first, so a pending membership order shows the pay text rather than its
            // benefits text.
            canPay -> "继续支付"
            businessType == MembershipBusinessType -> "权益详情"
            else -> "查看详情"
        },
    )

/**
 * Null text fields become empty strings and a null refundable amount is formatted as 0.0, so the
 * screen never gets nulls for these. The currency defaults to "CNY" when the server sends none.
 */
internal fun CustomerTradeOrderDetail.toOrderGuideDetailPreview(): OrderGuideDetailPreview =
    OrderGuideDetailPreview(
        id = id,
        bookingNo = bookingNo.orEmpty(),
        tradeOrderNo = orderNo,
        guideName = business.primaryTitle,
        statusText = statusText,
        statusHint = statusHint.orEmpty(),
        timeText = serviceTimeText.orEmpty(),
        amountText = CurrencyFormat.format(amount, currency),
        refundableText = CurrencyFormat.format(refundableAmount ?: 0.0, currency),
        packageLines = packageLines,
        afterSaleLines = afterSaleLines,
        canPay = canPay,
        canAfterSale = canAfterSale,
        canReview = canReview,
        paymentOrderNo = paymentOrderNo,
        paymentExpireAtUtc = paymentExpireAtUtc,
        guideBookingId = guideBookingId,
    )

/**
 * A null durationDays gives an empty text; 30 gives "30 天".
 */
internal fun CustomerTradeOrderDetail.toOrderMembershipDetailPreview(): OrderMembershipDetailPreview =
    OrderMembershipDetailPreview(
        id = id,
        planName = business.primaryTitle,
        statusText = statusText,
        amountText = CurrencyFormat.format(amount, currency),
        durationText = durationDays?.let { "$it 天" }.orEmpty(),
        benefits = benefits,
        sourceOrderNo = orderNo,
        pendingPayment = canPay,
        paymentOrderNo = paymentOrderNo,
        paymentExpireAtUtc = paymentExpireAtUtc,
    )

/** The cashier session for a pending order's payment order; null without one. */
internal fun OrderGuideDetailPreview.toPaymentSession(): OrderPaymentSessionPreview? =
    paymentOrderNo?.takeIf { it.isNotBlank() }?.let { no ->
        OrderPaymentSessionPreview(tradeOrderNo, no, "向导预约", guideName, amountText, paymentExpireAtUtc.orEmpty(), emptyList())
    }

/**
 * Same rule as the guide version: a null or blank payment order number gives null. It uses the
 * membership's source order number as the trade order and an empty list for the last argument.
 */
internal fun OrderMembershipDetailPreview.toPaymentSession(): OrderPaymentSessionPreview? =
    paymentOrderNo?.takeIf { it.isNotBlank() }?.let { no ->
        OrderPaymentSessionPreview(sourceOrderNo, no, "会员订阅", planName, amountText, paymentExpireAtUtc.orEmpty(), emptyList())
    }
