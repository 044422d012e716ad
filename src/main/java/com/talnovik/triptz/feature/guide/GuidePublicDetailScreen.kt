/*
 * Shows one guide's public page. It starts from the list preview, replaces it once the detail
 * loads, and then fetches the shown month's availability in the guide's time zone. All screen
 * state lives here as state holders handed to the body and dock composables. The time, portfolio,
 * block, share and report dialogs are overlaid on the same Box. A picked time window is stored as
 * a GuideBookingWindow and passed to onOpenBooking, and short messages from every load or action
 * share one auto-hiding banner.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.safety.SafetyReportDialog
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.share.ShareSheet
import com.talnovik.triptz.feature.share.toGuideSharePayload
import com.talnovik.triptz.ui.component.UploadImagePreview
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Public detail of one guide: the list preview shows at once, then the detail and the month's
 * availability replace it. The dock opens the consultation or the booking with the chosen window.
 */
@Composable
internal fun GuidePublicDetailScreen(
    guide: GuidePreview,
    repository: GuideRepository,
    safetyRepository: SafetyRepository?,
    isLoggedIn: Boolean,
    onBack: () -> Unit,
    onOpenConversation: (GuidePreview) -> Unit,
    onOpenBooking: (GuidePreview, GuideBookingWindow?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // ZoneId.of throws on an unknown or malformed id, so a bad timeZoneId falls back to
    // Asia/Shanghai instead of failing the screen.
    val guideTimeZone = remember(guide.timeZoneId) {
        runCatching { ZoneId.of(guide.timeZoneId) }.getOrDefault(ZoneId.of("Asia/Shanghai"))
    }
    // This is today in the guide's zone rather than the device's. It seeds the selected date and
    // the calendar month, and it bounds which windows are kept.
    val serviceToday = remember(guideTimeZone) { LocalDate.now(guideTimeZone) }
    // Keyed by slug, so opening another guide discards the previous detail and availability; the
    // holders below use plain remember and survive such a change.
    val detailGuide = remember(guide.slug) { mutableStateOf<GuidePreview?>(null) }
    val availability = remember(guide.slug) { mutableStateOf<List<GuideAvailabilityPreview>>(emptyList()) }
    val feedbackMessage = remember { mutableStateOf<String?>(null) }
    val showsShareSheet = remember { mutableStateOf(false) }
    val reportTargetType = remember { mutableStateOf<Int?>(null) }
    val showsBlockConfirmation = remember { mutableStateOf(false) }
    val isBlocking = remember { mutableStateOf(false) }
    // The initial pick is today even when today has no windows, and the calendar opens on today's
    // month.
    val selectedServiceDate = remember { mutableStateOf(serviceToday) }
    val serviceCalendarMonth = remember { mutableStateOf(YearMonth.from(serviceToday)) }
    val selectedServiceSlotId = remember { mutableStateOf<String?>(null) }
    val selectedServiceWindow = remember { mutableStateOf<GuideBookingWindow?>(null) }
    val showServiceTimeSheet = remember { mutableStateOf(false) }
    val previewingPortfolio = remember { mutableStateOf<GuidePortfolioPreview?>(null) }

    // A failure keeps the list preview on screen and only raises the banner.
    LaunchedEffect(guide.slug) {
        runCatching { repository.getOpenGuideDetail(guide.slug) }
            .onSuccess { detail -> detailGuide.value = detail.toGuidePreview(guide) }
            .onFailure { error -> feedbackMessage.value = error.toUserMessage("向导资料加载失败") }
    }
    // The availability effect captures this value when it launches, and its key on
    // bookingHoursText restarts the effect when that text changes.
    val loadedGuide = detailGuide.value
    // Availability is fetched for the six visible weeks of the shown month and cut into windows
    // of the guide's bookable hours.
    LaunchedEffect(guide.slug, serviceCalendarMonth.value, loadedGuide?.bookingHoursText) {
        // Nothing is fetched until the detail exists, because the bookable hour bounds come from
        // it. When the detail arrives, the third key changes from null and the effect runs again.
        if (loadedGuide == null) return@LaunchedEffect
        val range = buildGuideOpenAvailabilityMonthRange(serviceCalendarMonth.value, guideTimeZone)
        runCatching { repository.getOpenGuideAvailability(guide.slug, range.startAtUtc, range.endAtUtc) }
            .onSuccess { slots ->
                availability.value = slots
                    .toGuideContinuousAvailabilityPreviews(
                        zoneId = guideTimeZone,
                        minHourCount = loadedGuide.bookingHoursText.toGuideMinBookingHours(),
                        maxHourCount = loadedGuide.bookingHoursText.toGuideMaxBookingHours(),
                    )
                    .filterGuideBookingWindowsFromToday(guideTimeZone, serviceToday)
            }
            .onFailure { error -> feedbackMessage.value = error.toUserMessage("可约时段加载失败") }
    }
    // Keyed by the message, so each new message restarts the 2.5 s timer. Clearing the message
    // re-runs the effect with null, which then does nothing.
    LaunchedEffect(feedbackMessage.value) {
        if (feedbackMessage.value != null) {
            delay(2_500)
            feedbackMessage.value = null
        }
    }

    // Until availability loads, displayGuide carries an empty list, which also keeps canBook
    // false.
    val displayGuide = (loadedGuide ?: guide).copy(availability = availability.value)
    // Writes (report, block, consultation) need the synced detail, which carries the guide's ids.
    val hasWriteAuthority = loadedGuide != null
    // Booking is offered only once a window has been chosen; a date pick alone is not enough.
    val canBook = displayGuide.availability.isNotEmpty() && selectedServiceWindow.value != null

    Box(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("guide-public-detail")) {
        // Receives the state holders themselves, not their values, and is invoked with this
        // BoxScope.
        GuidePublicScreensGuidePublicDetailScreenClosure5x1x2(
            displayGuide, onBack, feedbackMessage, showsShareSheet, hasWriteAuthority, isLoggedIn, reportTargetType,
            onOpenConversation, showsBlockConfirmation, guideTimeZone, serviceToday, selectedServiceDate,
            serviceCalendarMonth, selectedServiceSlotId, selectedServiceWindow, showServiceTimeSheet, previewingPortfolio,
        )(this)
        GuideBottomDock(modifier = Modifier.align(Alignment.BottomCenter)) {
            GuidePublicScreensGuidePublicDetailScreenClosure5x1x3(
                hasWriteAuthority, isLoggedIn, onOpenConversation, displayGuide, selectedServiceWindow.value, canBook,
                onOpenBooking,
            )(this)
        }
        // Drawn after the content and the dock, so it sits above them, 72.dp from the top.
        feedbackMessage.value?.let { message ->
            Text(
                message,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 72.dp)
                    .background(TriptzColors.textPrimary.copy(alpha = 0.86f))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("guide-detail-feedback"),
            )
        }
        if (showServiceTimeSheet.value) {
            // Uses the same toLocalServiceDate mapping as the calendar card, so the sheet lists
            // exactly the windows of the highlighted day.
            val dateSlots = displayGuide.availability.filter { toLocalServiceDate(it, guideTimeZone) == selectedServiceDate.value }
            AlertDialog(
                onDismissRequest = { showServiceTimeSheet.value = false },
                confirmButton = {
                    TextButton(onClick = { showServiceTimeSheet.value = false }) { Text("完成") }
                },
                title = { Text("选择服务时段") },
                text = {
                    Column(modifier = Modifier.testTag("guide-detail-time-sheet")) {
                        // A row counts as chosen only when both its id and its end match the
                        // stored window. Rows that share an id but end at different times are
                        // therefore told apart.
                        dateSlots.forEachIndexed { index, slot ->
                            val isSelected = slot.id == selectedServiceSlotId.value &&
                                selectedServiceWindow.value?.endAtUtc == slot.endAtUtc
                            Text(
                                "${slot.timeText} · ${slot.durationText}",
                                color = if (isSelected) TriptzColors.brandGreenDark else TriptzColors.textPrimary,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        selectedServiceSlotId.value = slot.id
                                        // Prefers toGuideBookingWindowOrNull and falls back to
                                        // toGuideBookingWindow when that yields null; picking a
                                        // row also closes the sheet.
                                        selectedServiceWindow.value = slot.toGuideBookingWindowOrNull() ?: slot.toGuideBookingWindow()
                                        showServiceTimeSheet.value = false
                                    }
                                    .padding(vertical = 10.dp)
                                    .testTag("guide-detail-time-$index"),
                            )
                        }
                    }
                },
            )
        }
        // Without a preview URL the dialog shows only its title and close button.
        previewingPortfolio.value?.let { item ->
            AlertDialog(
                onDismissRequest = { previewingPortfolio.value = null },
                confirmButton = { TextButton(onClick = { previewingPortfolio.value = null }) { Text("关闭") } },
                title = { Text(item.title) },
                text = {
                    item.previewUrl?.let { url ->
                        UploadImagePreview(source = url, modifier = Modifier.size(280.dp), contentDescription = item.title)
                    }
                },
            )
        }
        if (showsBlockConfirmation.value) {
            // Tapping outside is ignored while a block is in progress, so the dialog stays up
            // until the request ends.
            AlertDialog(
                onDismissRequest = { if (!isBlocking.value) showsBlockConfirmation.value = false },
                confirmButton = {
                    GuidePublicScreensGuidePublicDetailScreenClosure5x1x12(
                        safetyRepository, displayGuide, scope, isBlocking, showsBlockConfirmation, onBack, feedbackMessage,
                    )()
                },
                dismissButton = {
                    GuidePublicScreensGuidePublicDetailScreenClosure5x1x13(
                        displayGuide, showsBlockConfirmation, reportTargetType, isBlocking,
                    )()
                },
                title = { Text("拉黑向导") },
                text = { Text("拉黑后将不再看到 ${displayGuide.displayName} 的内容与消息。") },
                modifier = Modifier.testTag("guide-block-dialog"),
            )
        }
        // Share feedback reuses the same banner as loading errors.
        if (showsShareSheet.value) {
            ShareSheet(
                payload = displayGuide.toGuideSharePayload(),
                title = "分享向导",
                onDismiss = { showsShareSheet.value = false },
                onFeedback = { feedbackMessage.value = it },
            )
        }
        // Type 4 reports the guide's user account (from the block dialog), 5 the guide profile.
        reportTargetType.value?.let { targetType ->
            SafetyReportDialog(
                repository = safetyRepository,
                targetType = targetType,
                targetId = if (targetType == 4) displayGuide.userId.orEmpty() else displayGuide.id,
                onDismiss = { reportTargetType.value = null },
                onSubmitted = {
                    reportTargetType.value = null
                    feedbackMessage.value = "举报已提交，我们会尽快处理"
                },
            )
        }
    }
}
