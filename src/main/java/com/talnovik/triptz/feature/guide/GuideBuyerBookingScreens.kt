/*
 * Shows the buyer's guide bookings. The flow keeps one destination in local state and switches
 * between the list, a booking's detail and its conversation. The list loads through
 * refreshBookings, whose request guard lets only the newest answer write, and the load state is
 * mapped either to content or to a blocking page state. The detail screen refetches the booking,
 * shows one bottom action chosen by the booking's action and opens one dialog at a time. Every
 * dialog submits through a shared act helper that puts the server's answer in place of the shown
 * booking.
 */
package com.talnovik.triptz.feature.guide

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.core.network.toUploadFilePayload
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver
import com.talnovik.triptz.ui.brand.resolveTriptzPageStateDecision
import com.talnovik.triptz.ui.copy.MobileUxCopy
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The buyer's guide bookings: list, then one booking's detail with its cancel, after-sale and
 * review actions. A null destination change means the flow is left.
 */
@Composable
fun GuideBuyerBookingsFlow(
    repository: GuideRepository?,
    initialDestination: GuideBuyerBookingDestination = GuideBuyerBookingDestination.List,
    onDestinationChange: (GuideBuyerBookingDestination?) -> Unit = {},
    onOpenChat: (String) -> Unit = {},
) {
    // Remembered without a key, so a later change to initialDestination does not move the flow.
    val destination = remember { mutableStateOf(initialDestination) }
    fun go(next: GuideBuyerBookingDestination?) {
        // A null destination is only reported: the local destination stays, and the parent decides
        // whether to remove the flow.
        if (next != null) destination.value = next
        onDestinationChange(next)
    }
    // Back from a detail leaves the flow when the flow was opened at that detail, otherwise it
    // returns to the list; back from a conversation likewise leaves, or returns to that booking's
    // detail.
    when (val current = destination.value) {
        GuideBuyerBookingDestination.List -> GuideBuyerBookingsScreen(
            repository = repository,
            onBack = { go(null) },
            onOpenBooking = { go(GuideBuyerBookingDestination.Detail(it)) },
        )
        is GuideBuyerBookingDestination.Detail -> GuideBuyerBookingDetailScreen(
            repository = repository,
            booking = current.booking,
            onBack = { go(if (initialDestination is GuideBuyerBookingDestination.Detail) null else GuideBuyerBookingDestination.List) },
        )
        // The booking conversation with the booked guide, as the guide centre opens it from its side.
        is GuideBuyerBookingDestination.Conversation -> repository?.let {
            // Drawn only when a repository exists; with none this branch shows nothing.
            GuideConversationScreen(
                guide = current.booking.guide,
                repository = it,
                createConsultationOnLoad = false,
                onBack = { go(if (initialDestination is GuideBuyerBookingDestination.Conversation) null else GuideBuyerBookingDestination.Detail(current.booking)) },
                imConversationId = current.booking.imConversationId,
                onOpenChat = onOpenChat,
            )
        }
    }
}

/** Reloads the list; an answer to an older request is dropped. */
internal fun refreshBookings(
    guideRepository: GuideRepository,
    requestGuard: AppLoadRequestGuard,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    loadFailure: MutableState<AppLoadFailure?>,
    bookings: MutableState<List<GuideBuyerBookingPreview>>,
    totalCount: MutableState<Int>,
) {
    // Each call takes a new request id; if a second refresh begins before the first answers, the
    // first answer is ignored.
    val requestId = requestGuard.begin()
    scope.launch {
        isLoading.value = true
        runCatching { guideRepository.getMyGuideBookings() }
            .onSuccess { page ->
                if (!requestGuard.isCurrent(requestId)) return@onSuccess
                // Reached only for the newest request; list, total and failure are replaced
                // together.
                bookings.value = page.items.map { it.toGuideBuyerBookingPreview() }
                totalCount.value = page.total
                loadFailure.value = null
            }
            .onFailure { error ->
                if (requestGuard.isCurrent(requestId)) {
                    // Errors the classifier does not map fall back to LoadFailed.
                    loadFailure.value = AppLoadFailureClassifier.classify(error) ?: AppLoadFailure.LoadFailed
                }
            }
        // Only the newest request clears loading, so an older one finishing late cannot hide the
        // spinner of a newer one.
        if (requestGuard.isCurrent(requestId)) isLoading.value = false
    }
}

/**
 * The list screen: it loads on entry and on pull-to-refresh, and shows either rows or a page
 * state.
 */
@Composable
private fun GuideBuyerBookingsScreen(
    repository: GuideRepository?,
    onBack: () -> Unit,
    onOpenBooking: (GuideBuyerBookingPreview) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val requestGuard = remember { AppLoadRequestGuard() }
    // Starts as loading when a repository exists, so the first frame shows the loading state
    // instead of an empty list.
    val isLoading = remember { mutableStateOf(repository != null) }
    val loadFailure = remember { mutableStateOf<AppLoadFailure?>(null) }
    val bookings = remember { mutableStateOf<List<GuideBuyerBookingPreview>>(emptyList()) }
    val totalCount = remember { mutableIntStateOf(0) }
    BackHandler(onBack = onBack)
    // Reloads only when the repository instance changes; without one the list stays empty.
    LaunchedEffect(repository) {
        if (repository != null) {
            refreshBookings(repository, requestGuard, scope, isLoading, loadFailure, bookings, totalCount)
        }
    }
    // Decides between content and a blocking state from the content, loading flag and failure.
    val decision = resolveTriptzPageStateDecision(
        hasContent = bookings.value.isNotEmpty(),
        isInitialLoading = isLoading.value,
        failure = loadFailure.value,
        isFiltered = false,
        naturalEmptyKind = TriptzStateKind.BookingEmpty,
    )
    // The pull spinner shows only while reloading a list that already has rows; the first load is
    // shown by the page state.
    TriptzPullToRefreshContainer(
        refreshing = isLoading.value && bookings.value.isNotEmpty(),
        onRefresh = repository?.let {
            // Refreshing is a no-op and disabled when there is no repository.
            GuideBuyerBookingScreensGuideBuyerBookingsScreenClosure2x1x1x1(
                it, requestGuard, scope, isLoading, loadFailure, bookings, totalCount,
            )
        } ?: {},
        modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary),
        enabled = repository != null,
        testTag = "guide-buyer-bookings-refresh",
    ) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .testTag("guide-buyer-bookings"),
    ) {
        // The subtitle uses the server's total, which can differ from the number of loaded rows.
        GuidePageHeader("我的向导预约", "共 ${totalCount.intValue} 单", "guide-buyer-bookings-header", onBack) {
            GuideBuyerBookingLambda1.content()
        }
        GuidePageSurface {
            when (decision) {
                is TriptzPageStateDecision.Content -> GuideSurfaceCard {
                    GuideBuyerBookingScreensGuideBuyerBookingsScreenClosure2x1x2x1x1(
                        decision, bookings.value, repository!!, requestGuard, scope, isLoading, loadFailure, bookings,
                        totalCount, onOpenBooking,
                    )(this)
                }
                is TriptzPageStateDecision.Blocking -> TriptzPageState(
                    presentation = TriptzStatePresentationResolver.resolve(decision.kind),
                    action = repository?.takeIf { decision.kind != TriptzStateKind.Loading }?.let {
                        // Retry is offered only with a repository and never on the loading state
                        // itself.
                        TriptzPageStateAction(
                            "重新加载",
                            GuideBuyerBookingScreensGuideBuyerBookingsScreenClosure2x1x2x1x2x1(
                                it, requestGuard, scope, isLoading, loadFailure, bookings, totalCount,
                            ),
                        )
                    },
                    testTag = "guide-buyer-bookings-state",
                )
            }
        }
    }
    }
}

/**
 * A message with a retry button, on one line.
 */
@Composable
internal fun GuideBookingInlineError(message: String, onRetry: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().testTag("guide-buyer-bookings-error")) {
        Text(message, color = TriptzColors.like, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) { Text("重试") }
    }
}

/**
 * One tappable booking row whose test tag is made from the booking number.
 */
@Composable
internal fun GuideBuyerBookingListRow(booking: GuideBuyerBookingPreview, onOpenBooking: (GuideBuyerBookingPreview) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenBooking(booking) }
            .padding(vertical = 8.dp)
            .testTag("guide-buyer-booking-${booking.bookingNo}"),
    ) {
        Row {
            Text(booking.guide.displayName, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(booking.statusText, color = TriptzColors.brandGreenDark, style = MaterialTheme.typography.labelMedium)
        }
        Text("${booking.timeText} · ${booking.hourCountText}", style = MaterialTheme.typography.bodySmall, color = TriptzColors.textSecondary)
        Row {
            Text(booking.bookingNo, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary, modifier = Modifier.weight(1f))
            Text(booking.totalAmountText, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
        }
        // The after-sale chip appears only when the booking has after-sale status text.
        booking.afterSaleStatusText?.let { GuideTagChip(it) }
    }
}

/**
 * A booking's detail with cancel, after-sale or review actions depending on its state.
 */
@Composable
private fun GuideBuyerBookingDetailScreen(
    repository: GuideRepository?,
    booking: GuideBuyerBookingPreview,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Reset to the passed preview when another booking id is shown; later answers replace it.
    val activeBooking = remember(booking.id) { mutableStateOf(booking) }
    // A single notice line shared by the detail load, all actions and photo reading.
    val message = remember { mutableStateOf<String?>(null) }
    // At most one dialog is open; null means none.
    val sheet = remember { mutableStateOf<BuyerBookingSheet?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    LaunchedEffect(booking.id, repository) {
        if (repository == null) return@LaunchedEffect
        runCatching { repository.getMyGuideBooking(booking.id) }
            .onSuccess { detail -> activeBooking.value = detail.toGuideBuyerBookingPreview(activeBooking.value) }
            .onFailure { error -> message.value = error.toUserMessage("预约详情加载失败") }
    }
    // Each action sends one request and replaces the shown booking with the answer.
    fun act(success: String, call: suspend GuideRepository.() -> GuideBookingDetail) {
        // Without a repository, or while a call runs, a tap does nothing.
        val repo = repository ?: return
        if (isSubmitting.value) return
        scope.launch {
            isSubmitting.value = true
            runCatching { repo.call() }
                .onSuccess { detail ->
                    activeBooking.value = detail.toGuideBuyerBookingPreview(activeBooking.value)
                    // Success closes the dialog and shows the given text; on failure the dialog
                    // stays open with its input.
                    sheet.value = null
                    message.value = success
                }
                .onFailure { error -> message.value = error.toUserMessage("操作失败，请稍后重试") }
            isSubmitting.value = false
        }
    }
    val current = activeBooking.value
    Box(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("guide-buyer-booking-detail")) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = guideBottomDockContentPadding()),
        ) {
            GuidePageHeader("预约详情", current.bookingNo, "guide-buyer-booking-detail-header", onBack) {
                GuideBuyerBookingLambda2.content()
            }
            message.value?.let { GuideBuyerInlineNotice(it) }
            GuidePageSurface {
                GuideBuyerBookingScreensGuideBuyerBookingDetailScreenClosure2x1x1x1(current)(this)
            }
        }
        // The booking's action picks exactly one dock button, or none for view-only.
        when (current.action) {
            GuideBuyerBookingAction.Cancel -> GuideBottomDock(modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter)) {
                GuidePrimaryButton("取消预约", "guide-buyer-booking-cancel", { sheet.value = BuyerBookingSheet.Cancel }, Modifier.weight(1f))
            }
            GuideBuyerBookingAction.AfterSale -> GuideBottomDock(modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter)) {
                GuidePrimaryButton("申请售后", "guide-buyer-booking-after-sale", { sheet.value = BuyerBookingSheet.AfterSale }, Modifier.weight(1f))
            }
            GuideBuyerBookingAction.Review -> GuideBottomDock(modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter)) {
                GuidePrimaryButton("评价服务", "guide-buyer-booking-review", { sheet.value = BuyerBookingSheet.Review }, Modifier.weight(1f))
            }
            GuideBuyerBookingAction.ViewOnly -> Unit
        }
    }
    // The open dialog follows sheet; each dismiss sets it back to null.
    when (sheet.value) {
        BuyerBookingSheet.Cancel -> AlertDialog(
            onDismissRequest = { sheet.value = null },
            title = { Text("取消预约") },
            text = { Text(current.cancellationRule) },
            confirmButton = {
                TextButton(
                    onClick = { act(MobileUxCopy.bookingCanceled()) { cancelMyGuideBooking(current.id) } },
                    enabled = !isSubmitting.value,
                    modifier = Modifier.testTag("guide-buyer-booking-cancel-confirm"),
                ) { Text("确认取消") }
            },
            dismissButton = { TextButton(onClick = { sheet.value = null }) { Text("再想想") } },
        )
        BuyerBookingSheet.AfterSale -> {
            // Remembered inside this branch, so these fields leave composition when the dialog
            // closes and start blank on reopening.
            val reason = remember { mutableStateOf("") }
            val amount = remember { mutableStateOf("") }
            val errors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
            AlertDialog(
                onDismissRequest = { sheet.value = null },
                title = { Text("申请售后") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("可退金额 ${current.refundableAmountText}", style = MaterialTheme.typography.bodySmall)
                        OutlinedTextField(
                            value = reason.value,
                            onValueChange = { reason.value = it },
                            label = { Text("售后原因") },
                            isError = GuideBuyerBookingFieldKeys.AfterSaleReason in errors.value,
                            supportingText = errors.value[GuideBuyerBookingFieldKeys.AfterSaleReason]?.let { { Text(it) } },
                            modifier = Modifier.testTag("guide-buyer-after-sale-reason"),
                        )
                        OutlinedTextField(
                            value = amount.value,
                            onValueChange = { amount.value = it },
                            label = { Text("退款金额") },
                            isError = GuideBuyerBookingFieldKeys.AfterSaleAmount in errors.value,
                            supportingText = errors.value[GuideBuyerBookingFieldKeys.AfterSaleAmount]?.let { { Text(it) } },
                            modifier = Modifier.testTag("guide-buyer-after-sale-amount"),
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val result = validateGuideBuyerAfterSaleForm(
                                GuideBuyerAfterSaleValidationInput(
                                    reason.value, amount.value, current.refundableAmount, current.refundableAmountText,
                                ),
                            )
                            errors.value = result.fieldErrors
                            if (result.fieldErrors.isEmpty()) {
                                // Runs only when validation reported no field errors; reason and
                                // amount are trimmed, and the amount is parsed only at this point.
                                act(MobileUxCopy.afterSaleSubmitted()) {
                                    createMyGuideBookingAfterSale(
                                        current.id,
                                        CreateGuideBookingAfterSaleRequest(reason.value.trim(), amount.value.trim().toDouble()),
                                    )
                                }
                            }
                        },
                        enabled = !isSubmitting.value,
                        modifier = Modifier.testTag("guide-buyer-after-sale-submit"),
                    ) { Text("提交申请") }
                },
                dismissButton = { TextButton(onClick = { sheet.value = null }) { Text("取消") } },
            )
        }
        BuyerBookingSheet.Review -> {
            // The rating starts at 5 stars each time the review dialog opens.
            val rating = remember { mutableIntStateOf(5) }
            val content = remember { mutableStateOf("") }
            // Picked photos are read here and uploaded with the review.
            val context = LocalContext.current
            // Picked photos are kept in memory as bytes until the review is submitted.
            val photos = remember { mutableStateOf<List<GuideReviewAttachmentUploadPayload>>(emptyList()) }
            val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
                if (uri == null) return@rememberLauncherForActivityResult
                scope.launch {
                    // Non-images are refused when reading, and the last path segment names the
                    // file when no name is found.
                    runCatching { context.toUploadFilePayload(uri, requireImage = true, fallbackName = uri.lastPathSegment ?: "review-photo") }
                        .onSuccess { photos.value = photos.value + GuideReviewAttachmentUploadPayload(it.fileName, it.mimeType, it.bytes) }
                        .onFailure { error -> message.value = error.message ?: "照片读取失败，请重新选择" }
                }
            }
            AlertDialog(
                onDismissRequest = { sheet.value = null },
                title = { Text("评价本次服务") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row {
                            (1..5).forEach { star ->
                                Text(
                                    if (star <= rating.intValue) "★" else "☆",
                                    color = TriptzColors.warning,
                                    modifier = Modifier
                                        .clickable { rating.intValue = star }
                                        .padding(4.dp)
                                        .testTag("guide-buyer-review-star-$star"),
                                )
                            }
                        }
                        OutlinedTextField(
                            value = content.value,
                            onValueChange = { content.value = it },
                            label = { Text("评价内容") },
                            modifier = Modifier.testTag("guide-buyer-review-content"),
                        )
                        TextButton(onClick = { photoPicker.launch("image/*") }, modifier = Modifier.testTag("guide-buyer-review-photo")) {
                            // The label counts the picked photos so far.
                            Text(if (photos.value.isEmpty()) "添加照片" else "已选 ${photos.value.size} 张照片，继续添加")
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            act("评价已提交") {
                                // Photos upload one by one inside act; if one fails, the review is
                                // not sent, and a retry uploads all photos again.
                                val attachmentFileIds = photos.value.map { photo ->
                                    uploadMyGuideAsset(ReviewAttachmentSlot, photo.fileName, photo.mimeType, photo.bytes, null).fileId
                                }
                                // The one star rating is sent for all three rating fields.
                                submitMyGuideBookingReview(
                                    current.id,
                                    CreateGuideBookingReviewRequest(
                                        emotionalRating = rating.intValue,
                                        professionalRating = rating.intValue,
                                        complianceRating = rating.intValue,
                                        content = content.value.trim().ifBlank { null },
                                        attachmentFileIds = attachmentFileIds,
                                    ),
                                )
                            }
                        },
                        enabled = !isSubmitting.value,
                        modifier = Modifier.testTag("guide-buyer-review-submit"),
                    ) { Text("提交评价") }
                },
                dismissButton = { TextButton(onClick = { sheet.value = null }) { Text("取消") } },
            )
        }
        // No dialog for ReviewResult or when nothing is open.
        BuyerBookingSheet.ReviewResult, null -> Unit
    }
}

/** The upload slot of a review's photos. */
private const val ReviewAttachmentSlot = "review-attachment"

/**
 * A compact card with guide name, status, time and any after-sale chip.
 */
@Composable
internal fun GuideBuyerSummaryCard(booking: GuideBuyerBookingPreview) {
    GuideSurfaceCard(modifier = Modifier.testTag("guide-buyer-booking-summary")) {
        Row {
            Text(booking.guide.displayName, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(booking.statusText, color = TriptzColors.brandGreenDark, modifier = Modifier.testTag("guide-buyer-booking-status"))
        }
        Text("${booking.timeText} · ${booking.hourCountText}", style = MaterialTheme.typography.bodySmall)
        booking.afterSaleStatusText?.let { GuideTagChip(it) }
    }
}

/**
 * Secondary-coloured notice text under the header.
 */
@Composable
internal fun GuideBuyerInlineNotice(message: String) {
    Text(
        message,
        color = TriptzColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("guide-buyer-notice"),
    )
}

/** Booking numbers, time and amounts. */
internal class GuideBuyerBookingScreensGuideBuyerBookingDetailScreenClosure2x1x1x1x1(
    private val booking: GuideBuyerBookingPreview,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        GuideInfoRow("预约单号", booking.bookingNo)
        GuideInfoRow("服务时段", booking.timeText)
        GuideInfoRow("时长", booking.hourCountText)
        GuideInfoRow("订单金额", booking.totalAmountText)
        GuideInfoRow("已付金额", booking.paidAmountText)
        GuideInfoRow("可退金额", booking.refundableAmountText)
    }
}

/** After-sale requests, or a placeholder when there are none. */
internal class GuideBuyerBookingScreensGuideBuyerBookingDetailScreenClosure2x1x1x1x2(
    private val booking: GuideBuyerBookingPreview,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The placeholder shows only for an empty list; otherwise one row per request follows.
        if (booking.afterSales.isEmpty()) {
            GuideInfoRow("售后", "暂无售后记录")
        }
        booking.afterSales.forEach { sale ->
            GuideInfoRow(sale.no, "${sale.reason} · ${sale.amountText} · ${sale.statusText}")
        }
    }
}

/** The booked packages, or a placeholder when none were added. */
internal class GuideBuyerBookingScreensGuideBuyerBookingDetailScreenClosure2x1x1x1x3(
    private val booking: GuideBuyerBookingPreview,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The placeholder shows only when no package lines exist.
        if (booking.packageLines.isEmpty()) {
            GuideInfoRow("服务包", "未添加服务包")
        }
        booking.packageLines.forEach { line -> GuideInfoRow(line.name, "${line.description} · ${line.priceText}") }
    }
}

/** The submitted review's text and tags. */
internal class GuideBuyerBookingScreensGuideBuyerBookingDetailScreenClosure2x1x1x1x4x1(
    private val review: GuideBuyerReviewPreview,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(review.content, style = MaterialTheme.typography.bodySmall)
        // Tags are laid out in one row, spaced 6 dp apart.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { review.tags.forEach { GuideTagChip(it) } }
    }
}
