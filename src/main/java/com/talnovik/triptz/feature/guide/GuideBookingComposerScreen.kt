/*
 * Runs the guide booking composer and its helpers. On entering, it loads the guide detail and
 * availability and picks a first window. It then asks the server for a quote whenever the sign-in
 * state, window, package selection or refresh nonce changes. Payment providers load once after
 * sign-in, with one preselected. The composer owns all state as remembered MutableStates and hands
 * the holders to the screen content, whose payment sheet calls submitBooking; that creates the
 * booking and passes the payment session to onCheckoutCreated. The rest formats windows,
 * quantities and quote rows and draws the shared rows, stepper and bottom sheets.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.format.CurrencyFormat
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.payment.toOrderPaymentProviderPreview
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess
import com.talnovik.triptz.ui.session.LocalAuthenticatedSessionAccess
import com.talnovik.triptz.ui.testing.LocalAppTestFixturesEnabled
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Booking a guide: a time window (the preferred one when it is still free), package quantities
 * and a live quote; the payment sheet then creates the booking with the chosen provider.
 */
@Composable
internal fun GuideBookingComposerScreen(
    guide: GuidePreview,
    preferredStartAtUtc: String?,
    preferredDurationHours: Int?,
    repository: GuideRepository,
    paymentRepository: PaylinkRepository,
    isLoggedIn: Boolean,
    onBack: () -> Unit,
    onLoginRequired: (AuthRecoveryAction) -> Unit,
    onOpenConversation: () -> Unit,
    onCheckoutCreated: (OrderPaymentSessionPreview) -> Unit,
) {
    // submitBooking launches in this scope, so a create request still running is cancelled when
    // the composer leaves composition.
    val scope = rememberCoroutineScope()
    // Handed to submitBooking, which reads the owner before the create call and checks it again
    // once the call returns.
    val sessionAccess = LocalAuthenticatedSessionAccess.current
    // With test fixtures on, amounts count as present without a quote, both for display and for
    // the submit gate.
    val usePreviewAmounts = LocalAppTestFixturesEnabled.current
    // Recomputed only when the guide's zone id changes; ZoneId.of throws on a malformed or unknown
    // id, so such an id falls back to Asia/Shanghai.
    val zoneId = remember(guide.timeZoneId) {
        runCatching { ZoneId.of(guide.timeZoneId) }.getOrDefault(ZoneId.of("Asia/Shanghai"))
    }
    // This state and the next two are keyed by slug, so showing another guide starts from its
    // passed-in preview with no window and no package quantities; the states below are not keyed.
    val loadedGuide = remember(guide.slug) { mutableStateOf(guide) }
    val bookingWindowState = remember(guide.slug) { mutableStateOf<GuideBookingWindow?>(null) }
    val packageQuantitiesState = remember(guide.slug) { mutableStateOf<Map<String, Double>>(emptyMap()) }
    // Null while no quote has been received yet, and again after a quote request fails.
    val quoteState = remember { mutableStateOf<GuideBookingQuote?>(null) }
    // True while a quote request runs; submitting is blocked meanwhile through
    // isQuoteRefreshPending.
    val isQuoteSyncing = remember { mutableStateOf(false) }
    // A key for the quote effect only: incrementing it reruns the quote with unchanged inputs, and
    // its value has no other meaning.
    val quoteRefreshNonceState = remember { mutableIntStateOf(0) }
    // One message slot shared by the detail, quote, provider and submit paths; the latest writer
    // wins.
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    // Non-null once the booking was created; from then on the quote effect returns early and
    // canSubmitGuideBooking receives hasCheckout as true.
    val checkoutState = remember { mutableStateOf<GuideBookingCheckout?>(null) }
    val showTimeSheetState = remember { mutableStateOf(false) }
    val showPaymentSheetState = remember { mutableStateOf(false) }
    val isSubmittingState = remember { mutableStateOf(false) }
    // Holds the create job so that a tap while it is still active is ignored.
    val submitJobState = remember { mutableStateOf<Job?>(null) }
    // Null until the provider list has arrived; submitBooking fills it itself when it is still
    // null.
    val providersState = remember { mutableStateOf<List<OpenPaylinkProviderOption>?>(null) }
    val selectedProviderIdState = remember { mutableStateOf<String?>(null) }
    // One request number per composer visit, so a retried submit cannot create a second booking.
    val bookingClientRequestNo = remember(guide.slug) { UUID.randomUUID().toString() }

    // The detail and the next 30 days of availability; the preferred window is kept when free,
    // otherwise the earliest window from today is chosen.
    LaunchedEffect(guide.slug) {
        // Both calls sit inside runCatching, so if either fails loadedGuide keeps the passed-in
        // preview and only the error message is set.
        runCatching {
            val detail = repository.getOpenGuideDetail(guide.slug).toGuidePreview(guide)
            val range = buildGuideOpenAvailabilityRange(zoneId)
            // The range bounds come from buildGuideOpenAvailabilityRange in the guide's zone, so
            // "today" is the guide's local day.
            val slots = repository.getOpenGuideAvailability(guide.slug, range.startAtUtc, range.endAtUtc)
            // Raw slots are replaced by continuous windows whose length stays between the minimum
            // and maximum hours parsed from bookingHoursText.
            detail.copy(
                availability = slots.toGuideContinuousAvailabilityPreviews(
                    zoneId = zoneId,
                    minHourCount = detail.bookingHoursText.toGuideMinBookingHours(),
                    maxHourCount = detail.bookingHoursText.toGuideMaxBookingHours(),
                ),
            )
        }.onSuccess { detail ->
            loadedGuide.value = detail
            // A window already set, for example one the user picked while the load ran, is kept
            // rather than replaced.
            if (bookingWindowState.value == null) {
                bookingWindowState.value = detail.availability.selectGuideBookingWindowFromToday(
                    zoneId = zoneId,
                    today = LocalDate.now(zoneId),
                    preferredStartAtUtc = preferredStartAtUtc,
                    preferredDurationHours = preferredDurationHours,
                )
            }
        }.onFailure { error -> errorMessageState.value = error.toUserMessage("可约时段加载失败") }
    }
    // Rebuilt on every recomposition and used as an effect key. Quantities of 0 or below are
    // dropped, so {a: 2.0, b: 0.0} becomes a single selection for a.
    val packageSelections = packageQuantitiesState.value
        .filter { (_, quantity) -> quantity > 0.0 }
        .map { (id, quantity) -> GuideBookingPackageSelectionRequest(id, quantity) }
    // A change to any key cancels the running quote request and starts a new one, so only the
    // latest inputs are priced.
    LaunchedEffect(isLoggedIn, bookingWindowState.value, packageSelections, quoteRefreshNonceState.intValue) {
        val window = bookingWindowState.value
        // Nothing is requested when signed out, before a window exists, or once a checkout exists,
        // so the quote stays as it was when the booking was created.
        if (!isLoggedIn || window == null || checkoutState.value != null) return@LaunchedEffect
        isQuoteSyncing.value = true
        runCatching {
            repository.createGuideBookingQuote(
                CreateGuideBookingQuoteRequest(guide.id, window.startAtUtc, window.endAtUtc, packageSelections),
            )
        }.onSuccess { quote ->
            quoteState.value = quote
            // A successful quote also clears any earlier message, including one left by the detail
            // or provider load.
            errorMessageState.value = null
        }.onFailure { error ->
            quoteState.value = null
            errorMessageState.value = error.toUserMessage("预约报价加载失败")
        }
        // Reached on both outcomes, because runCatching has already absorbed the failure.
        isQuoteSyncing.value = false
    }
    LaunchedEffect(isLoggedIn) {
        // Runs at most once per sign-in state; after a failure the list stays null, and
        // submitBooking fetches it on demand.
        if (!isLoggedIn || providersState.value != null) return@LaunchedEffect
        runCatching { paymentRepository.getProviders() }
            .onSuccess { providers ->
                providersState.value = providers
                // The default provider is preselected, otherwise the first; an empty list leaves
                // no selection.
                selectedProviderIdState.value = (providers.firstOrNull { it.isDefault } ?: providers.firstOrNull())?.id
            }
            .onFailure { error -> errorMessageState.value = error.toUserMessage("支付方式加载失败") }
    }

    val quoteForDisplay = quoteState.value
    // Without a quote all three amounts are 0.0 (base 0.0 + package 0.0 = total 0.0), which is why
    // hasDisplayAmount decides whether they are shown at all.
    val displayBaseAmount = quoteForDisplay?.baseAmount ?: 0.0
    val displayPackageAmount = quoteForDisplay?.packageAmount ?: 0.0
    val displayTotalAmount = quoteForDisplay?.totalAmount ?: (displayBaseAmount + displayPackageAmount)
    val hasDisplayAmount = quoteForDisplay != null || usePreviewAmounts
    // Null while the list is unloaded or when the selected id is not in it, and canSubmitBooking
    // then stays false.
    val selectedProvider = providersState.value?.firstOrNull { it.id == selectedProviderIdState.value }
    // Submitting is allowed only when every one of these conditions holds.
    val canSubmitBooking = canSubmitGuideBooking(
        isLoggedIn = isLoggedIn,
        isSubmitting = isSubmittingState.value,
        isQuoteRefreshPending = isQuoteSyncing.value,
        hasCheckout = checkoutState.value != null,
        hasBookingWindow = bookingWindowState.value != null,
        hasQuoteOrPreviewAmount = hasDisplayAmount,
        hasSelectedProvider = selectedProvider != null,
    )
    // Empty when there is no quote, so no summary rows are drawn.
    val quoteSummaryRows = quoteForDisplay?.toGuideQuoteSummaryRows().orEmpty()

    Box(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("guide-booking-composer")) {
        // The content receives mostly the state holders themselves, so its sheets and buttons
        // write back into this composer's state.
        GuidePublicScreensGuideBookingComposerScreenClosure6(
            isQuoteSyncing.value, loadedGuide.value, bookingWindowState, hasDisplayAmount, displayTotalAmount,
            canSubmitBooking, selectedProviderIdState, usePreviewAmounts, selectedProvider, repository,
            displayBaseAmount, displayPackageAmount, onCheckoutCreated, sessionAccess, scope, packageSelections,
            bookingClientRequestNo, paymentRepository, providersState, quoteRefreshNonceState, onBack,
            errorMessageState, quoteForDisplay, checkoutState, showTimeSheetState, packageQuantitiesState, isLoggedIn,
            onLoginRequired, quoteSummaryRows, onOpenConversation, isSubmittingState, showPaymentSheetState,
            submitJobState, quoteState,
        )()
    }
}

/**
 * Builds rows in a fixed order: duration, base fee, packages, discounts, total.
 */
private fun GuideBookingQuote.toGuideQuoteSummaryRows(): List<GuideQuoteSummaryRow> = buildList {
    // Duration shows as hours times the base hourly rate, for example "3小时 × " followed by the
    // formatted rate.
    add(GuideQuoteSummaryRow("服务时长", "${hourCount}小时 × ${CurrencyFormat.format(baseHourlyRate, currency)}"))
    add(GuideQuoteSummaryRow("基础服务费", CurrencyFormat.format(baseAmount, currency)))
    // The package row appears only when the quote has package lines.
    if (packageLines.isNotEmpty()) add(GuideQuoteSummaryRow("服务包", CurrencyFormat.format(packageAmount, currency)))
    // Each discount line becomes its own row, with a leading minus and the discount flag.
    discountLines.forEach { line -> add(GuideQuoteSummaryRow(line.title, "-" + CurrencyFormat.format(line.amount, currency), isDiscount = true)) }
    // The total is always the last row and carries the total flag used for its style and test tag.
    add(GuideQuoteSummaryRow("合计", CurrencyFormat.format(totalAmount, currency), isTotal = true))
}

/**
 * Creates the booking once: a second tap while one is in flight does nothing, and a result that
 * arrives after the signed-in session changed is dropped.
 */
internal fun submitBooking(
    usePreviewAmounts: Boolean,
    selectedProvider: OpenPaylinkProviderOption?,
    guideRepository: GuideRepository,
    guide: GuidePreview,
    displayBaseAmount: Double,
    displayPackageAmount: Double,
    displayTotalAmount: Double,
    onCheckoutCreated: (OrderPaymentSessionPreview) -> Unit,
    sessionAccess: AuthenticatedSessionAccess,
    scope: CoroutineScope,
    submitJob: MutableState<Job?>,
    bookingWindow: MutableState<GuideBookingWindow?>,
    errorMessage: MutableState<String?>,
    quote: MutableState<GuideBookingQuote?>,
    checkout: MutableState<GuideBookingCheckout?>,
    isSubmitting: MutableState<Boolean>,
    packageSelections: List<GuideBookingPackageSelectionRequest>,
    bookingClientRequestNo: String,
    paymentRepository: PaylinkRepository,
    providers: MutableState<List<OpenPaylinkProviderOption>?>,
) {
    // submitJob is assigned synchronously below, so a second tap that arrives before the coroutine
    // sets isSubmitting is still caught by isActive.
    if (isSubmitting.value || submitJob.value?.isActive == true) return
    // Without a window nothing is launched; only the message is set.
    val window = bookingWindow.value ?: run {
        errorMessage.value = "请先选择服务时间"
        return
    }
    // The owner is taken before the request, so a sign-out or account switch during the call can
    // be detected afterwards.
    val owner = sessionAccess.owner
    submitJob.value = scope.launch {
        // Set inside the coroutine; the finally block clears it on every exit path.
        isSubmitting.value = true
        errorMessage.value = null
        try {
            // The provider list is reloaded when the sheet opened before it arrived.
            val providerOptions = providers.value ?: paymentRepository.getProviders().also { providers.value = it }
            // An explicit selection wins; otherwise only a provider marked default is used, never
            // merely the first one.
            val provider = selectedProvider ?: providerOptions.firstOrNull { it.isDefault }
            if (provider == null) {
                errorMessage.value = "请选择支付方式"
                // This early return still runs the finally block, which clears isSubmitting.
                return@launch
            }
            // The same bookingClientRequestNo goes out on every retry within this composer visit;
            // terminal is always "android".
            val result = guideRepository.createGuideBooking(
                CreateGuideBookingRequest(
                    guideProfileId = guide.id,
                    startAtUtc = window.startAtUtc,
                    endAtUtc = window.endAtUtc,
                    packageSelections = packageSelections,
                    paylinkProviderConfigId = provider.id,
                    scene = provider.scene,
                    channelType = provider.channelType,
                    clientRequestNo = bookingClientRequestNo,
                    terminal = "android",
                ),
            )
            // With no owner at the start, the result is applied unchecked; otherwise it is dropped
            // unless that owner is still current.
            if (owner != null && !sessionAccess.isCurrent(owner)) return@launch
            // Setting checkout before the callback stops further quotes and disables submitting.
            checkout.value = result
            // The booking's own amounts replace the quote's; preview amounts stand only in the test shell.
            val total = if (usePreviewAmounts && quote.value == null) {
                displayBaseAmount + displayPackageAmount
            } else {
                result.booking.totalAmount.takeIf { it > 0.0 } ?: displayTotalAmount
            }
            // The session lists every loaded provider, not only the one used for this booking.
            onCheckoutCreated(
                OrderPaymentSessionPreview(
                    tradeOrderNo = result.tradeOrderNo,
                    paymentOrderNo = result.paylinkOrderNo,
                    businessTypeText = "向导预约",
                    subject = result.recoveryTarget.displayTitle,
                    amountText = total.toGuideMoneyText(),
                    expireText = result.expireAtUtc,
                    providers = providerOptions.map { it.toOrderPaymentProviderPreview() },
                ),
            )
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled scope ends the job instead of showing a
            // failure message.
            if (error is kotlinx.coroutines.CancellationException) throw error
            errorMessage.value = error.toUserMessage("创建预约失败，请稍后重试")
        } finally {
            // Covers success, the missing-provider return and failures alike, so the create button
            // is re-enabled in each case.
            isSubmitting.value = false
        }
    }
}

/** The login continuation that reopens this composer with the chosen window. */
internal fun bookingRecoveryAction(
    guide: GuidePreview,
    bookingWindow: MutableState<GuideBookingWindow?>,
): AuthRecoveryAction.GuideBookingComposer =
    AuthRecoveryAction.GuideBookingComposer(
        slug = guide.slug,
        preferredStartAtUtc = bookingWindow.value?.startAtUtc,
        preferredDurationHours = bookingWindow.value?.hourCount,
    )

/**
 * Uses CurrencyFormat's one-argument overload, so no quote currency is passed.
 */
internal fun Double.toGuideMoneyText(): String = CurrencyFormat.format(this)

/** Whole quantities print without decimals (2.0 -> "2"). */
internal fun Double.cleanGuideQuantity(): String =
    if (this % 1.0 == 0.0) toLong().toString() else toString()

/** "5月3日 09:00-11:00" in the service time zone. */
internal fun GuideBookingWindow.formatGuideBookingWindowRange(zoneId: ZoneId = ZoneId.of("Asia/Shanghai")): String {
    // If either bound fails Instant.parse, the raw start string is returned in place of the range.
    val start = runCatching { Instant.parse(startAtUtc).atZone(zoneId) }.getOrNull() ?: return startAtUtc
    val end = runCatching { Instant.parse(endAtUtc).atZone(zoneId) }.getOrNull() ?: return startAtUtc
    // 24-hour clock times, so 09:00 and 21:00 stay distinct.
    val time = DateTimeFormatter.ofPattern("HH:mm")
    // Month and day come from the start only, so a window crossing midnight shows just the end's
    // time.
    return "${start.monthValue}月${start.dayOfMonth}日 ${start.format(time)}-${end.format(time)}"
}

/**
 * A bold title and secondary subtitle with a status label on the right; the row reacts to taps
 * only when onClick is given.
 */
@Composable
internal fun GuideDisclosureRow(
    title: String,
    subtitle: String,
    status: String,
    onClick: (() -> Unit)?,
    testTag: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(vertical = 8.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = TriptzColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Text(status, color = TriptzColors.brandGreenDark, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * A stateless stepper: the caller owns the text, the enabled flags and any parsing of typed input.
 */
@Composable
internal fun GuideQuantityStepper(
    label: String,
    valueText: String,
    statusText: String,
    inputEnabled: Boolean,
    decrementEnabled: Boolean,
    incrementEnabled: Boolean,
    onValueChange: (String) -> Unit,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    testTag: String,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // Its test tag is the given tag plus "-decrease", like the "-quantity" and "-increase"
            // tags below.
            TextButton(onClick = onDecrement, enabled = decrementEnabled, modifier = Modifier.testTag("$testTag-decrease")) { Text("－") }
            // Typed text goes to onValueChange unparsed, so checking and clamping belong to the
            // caller.
            OutlinedTextField(
                value = valueText,
                onValueChange = onValueChange,
                enabled = inputEnabled,
                singleLine = true,
                modifier = Modifier.width(72.dp).testTag("$testTag-quantity"),
            )
            TextButton(onClick = onIncrement, enabled = incrementEnabled, modifier = Modifier.testTag("$testTag-increase")) { Text("＋") }
        }
        Text(statusText, color = TriptzColors.textTertiary, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * One label and value line of the quote summary.
 */
@Composable
internal fun GuideQuoteSummaryInfoRow(row: GuideQuoteSummaryRow) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(row.title, modifier = Modifier.weight(1f), color = TriptzColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        Text(
            row.value,
            color = when {
                // Discount is checked first, so a row flagged both ways takes the discount colour.
                row.isDiscount -> TriptzColors.like
                row.isTotal -> TriptzColors.brandGreenDark
                else -> TriptzColors.textPrimary
            },
            fontWeight = if (row.isTotal) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodySmall,
            modifier = if (row.isTotal) Modifier.testTag("guide-booking-quote-total") else Modifier,
        )
    }
}

/** Windows of the guide's availability; confirming stores the picked one and closes the overlay. */
@Composable
internal fun GuideTimeSelectionOverlay(
    guide: GuidePreview,
    initialWindow: GuideBookingWindow?,
    onConfirm: (GuideBookingWindow) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The selection restarts from initialWindow whenever a different initial window is passed.
    val selected = remember(initialWindow) { mutableStateOf(initialWindow) }
    GuideBottomSheetFrame(title = "选择服务时间", onDismiss = onBack, modifier = modifier.testTag("guide-time-overlay")) {
        Column(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
            guide.availability.forEachIndexed { index, preview ->
                val window = preview.toGuideBookingWindowOrNull() ?: preview.toGuideBookingWindow()
                // Data class equality, so start, end and hour count must all match to mark an
                // option selected.
                val isSelected = window == selected.value
                Text(
                    "${preview.dateText} ${preview.timeText} · ${preview.durationText}",
                    color = if (isSelected) TriptzColors.brandGreenDark else TriptzColors.textPrimary,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selected.value = window }
                        .padding(vertical = 10.dp)
                        .testTag("guide-time-option-$index"),
                )
            }
        }
        // Confirming reports the choice and then closes; the button is disabled while nothing is
        // selected.
        GuidePrimaryButton(
            text = "确认时间",
            testTag = "guide-time-confirm",
            onClick = {
                selected.value?.let(onConfirm)
                onBack()
            },
            enabled = selected.value != null,
        )
    }
}

/** Provider choice, amount and time of the booking about to be created. */
@Composable
internal fun GuideBookingPaymentSheet(
    providers: List<OpenPaylinkProviderOption>?,
    selectedProviderId: String?,
    totalText: String,
    timeText: String,
    isSubmitting: Boolean,
    errorMessage: String?,
    canCreateOrder: Boolean,
    onSelectProvider: (String) -> Unit,
    onDismiss: () -> Unit,
    onCreateOrder: () -> Unit,
) {
    // The service time and amount come first, then the provider choice.
    GuideBottomSheetFrame(title = "确认支付方式", onDismiss = onDismiss, modifier = Modifier.testTag("guide-booking-payment-sheet")) {
        GuideInfoRow("服务时间", timeText)
        GuideInfoRow("应付金额", totalText)
        when {
            // A null list means the providers are still loading, as distinct from an empty list.
            providers == null -> Text("正在加载支付方式…", style = MaterialTheme.typography.bodySmall)
            providers.isEmpty() -> Text("当前暂无可用支付方式", color = TriptzColors.like, style = MaterialTheme.typography.bodySmall)
            else -> providers.forEach { provider ->
                val isSelected = provider.id == selectedProviderId
                // A filled or hollow circle marks the selected provider; tapping reports only the
                // id.
                Text(
                    (if (isSelected) "● " else "○ ") + provider.name,
                    color = if (isSelected) TriptzColors.brandGreenDark else TriptzColors.textPrimary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelectProvider(provider.id) }
                        .padding(vertical = 10.dp)
                        .testTag("guide-booking-provider-${provider.code}"),
                )
            }
        }
        // Blank messages are hidden, so an empty string shows nothing.
        if (!errorMessage.isNullOrBlank()) {
            Text(errorMessage, color = TriptzColors.like, style = MaterialTheme.typography.labelSmall)
        }
        // Enabling is decided entirely by canCreateOrder; isSubmitting only changes the label.
        GuidePrimaryButton(
            text = if (isSubmitting) "下单中" else "创建订单",
            testTag = "guide-booking-create-order",
            onClick = onCreateOrder,
            enabled = canCreateOrder,
        )
    }
}

/**
 * A scrim over the whole screen with a rounded sheet pinned to the bottom.
 */
@Composable
private fun GuideBottomSheetFrame(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.24f))) {
        // This full-size tap target sits under the sheet, so a tap on the scrim dismisses.
        Box(modifier = Modifier.fillMaxSize().clickable(onClick = onDismiss))
        // The caller's modifier is applied to the sheet column, so its test tag marks the sheet
        // rather than the scrim.
        Column(
            modifier = modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(TriptzColors.backgroundPrimary)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
