/*
 * Draws one trip's workbench and runs the loads and changes behind it. TripWorkbenchScreen keeps
 * all screen state in remembered MutableState holders and passes the holders themselves to
 * refreshWorkbench, archiveTrip and updateTripStatus. Those functions launch on the screen's
 * coroutine scope and write results, busy flags and error text back into the holders. A summary
 * merged from the loaded workbench over the opening trip flows down to the hero, header, primary
 * card, overview card and module list, while the scroll position drives the header's fade and the
 * status-bar icon style. Each change guards against re-entry with its own busy flag, and all three
 * functions return at once when there is no repository.
 */
package com.talnovik.triptz.feature.trip

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsControllerCompat
import coil.compose.AsyncImage
import com.talnovik.triptz.core.network.buildMobileH5OpenUrl
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Height of the cover hero behind the workbench header, below the status bar. */
internal val tripWorkbenchHeroHeight: Dp = 232.dp

/** Offset of the first card from the top of the scrolling column, in dp, below the status bar. */
internal const val tripWorkbenchContentTopPadding: Float = 188f

/**
 * One stat on a workbench module entry, such as the day count on the itinerary module.
 */
internal data class WorkbenchModuleStat(
    val label: String,
    val value: String,
)

/**
 * Overview hub of one trip: cover hero with recent comments, the overview card with status change
 * and archive, the module entries and the collaboration FAB. The loaded workbench is the source of
 * truth for the trip's fields; the summary it was opened with (a placeholder when opened from a
 * link) fills in until it arrives.
 */
@Composable
fun TripWorkbenchScreen(
    repository: TripRepository?,
    trip: TripSummary,
    onBack: () -> Unit,
    onOpenEdit: () -> Unit,
    onOpenBudget: () -> Unit,
    onOpenBillingSummary: () -> Unit,
    onOpenComments: () -> Unit,
    onOpenItinerary: () -> Unit,
    onOpenMembers: () -> Unit,
    onTripUpdated: (TripSummary) -> Unit,
    onOpenReferenceCenter: () -> Unit,
    onOpenReferenceContentDetail: (String) -> Unit,
    onOpenReferenceRouteDetail: (RoutePreview) -> Unit,
    onOpenSettlement: () -> Unit,
    onOpenSupplies: () -> Unit,
    onOpenRiskLog: (TripSummary) -> Unit,
    onBackToList: () -> Unit,
) {
    /**
     * The context and the view are captured once per composition: the context is passed down with
     * the other state holders, and the view supplies the Activity window whose status-bar
     * appearance the effects below change.
     */
    val context = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    /**
     * Status-bar height in dp; the header overlay handed down below is this height plus 56dp, so
     * its 56dp button row sits just under the bar.
     */
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Keyed on repository and trip id and seeded from the caches, so a revisit draws at once.
    val workbenchState = remember(repository, trip.id) { mutableStateOf(repository?.peekMyTripWorkbench(trip.id)) }
    /**
     * Cached comments go through the same comparator that refreshWorkbench applies to loaded ones,
     * so the hero's first entry is chosen the same way before and after a network load.
     */
    val recentCommentsState = remember(repository, trip.id) {
        mutableStateOf(
            repository?.peekMyTripComments(trip.id).orEmpty()
                .sortedWith(TripWorkbenchScreenTripWorkbenchScreenRefreshWorkbenchInvokeSuspendLambdaInlinedSortedByDescendingClosure3x4x1()),
        )
    }
    /**
     * True as soon as a cached comment list exists, even an empty one, which tells "no comments"
     * apart from "not loaded yet"; refreshWorkbench sets it after a successful comment load.
     */
    val commentsLoadedState = remember(repository, trip.id) { mutableStateOf(repository?.peekMyTripComments(trip.id) != null) }
    /**
     * Unlike the keyed holders above, these busy and dialog flags are not reset when trip.id
     * changes; each change function clears its own flag when its coroutine ends.
     */
    val isRefreshingState = remember { mutableStateOf(false) }
    /**
     * Keyed on trip.id, so a status that was picked but never confirmed is dropped when another
     * trip is shown; null means no change is pending.
     */
    val pendingStatusState = remember(trip.id) { mutableStateOf<TripStatus?>(null) }
    val isStatusUpdatingState = remember { mutableStateOf(false) }
    val isArchivingState = remember { mutableStateOf(false) }
    val showArchiveConfirmDialogState = remember { mutableStateOf(false) }
    /**
     * Banner text, where null hides the banner; a successful load and the start of each change
     * clear it, and failures set it.
     */
    val errorMessageState = remember(trip.id) { mutableStateOf<String?>(null) }
    val scrollState = rememberScrollState()

    /**
     * The loaded workbench overrides the opening trip field by field; fields not copied here, such
     * as the introduction and the cover palette, keep the opening trip's values. Until a workbench
     * exists, summary is the opening trip itself, so the LaunchedEffect below reports nothing.
     */
    val summary = workbenchState.value?.let { workbench ->
        trip.copy(
            title = workbench.name,
            status = workbench.status.toTripStatus(),
            startDateIso = workbench.startDate,
            endDateIso = workbench.endDate,
            isArchived = workbench.isArchived,
            shareCode = workbench.shareCode,
            members = workbench.memberCount,
            pendingJoinRequestCount = workbench.pendingJoinRequestCount,
            coverFileId = workbench.coverFileId,
            coverUrl = workbench.coverUrl,
            totalBudget = workbench.totalBudget,
            tags = workbench.tags,
            myPermissionLevel = workbench.myPermissionLevel,
        )
    } ?: trip
    // Archived trips and view-only members see the workbench read-only; only managers change the
    // status or archive.
    val isReadOnly = summary.isArchived || summary.myPermissionLevel < TravelTripPermissionLevels.Edit
    /**
     * Lifecycle control needs more than editing: an Edit-level member on an active trip has
     * isReadOnly false and can edit the basics, but canManageLifecycle is false, so that member
     * sees no status chips and no archive chip.
     */
    val canManageLifecycle = !summary.isArchived && summary.myPermissionLevel >= TravelTripPermissionLevels.Manage

    /**
     * Scroll distance over which the header turns solid: the hero height less the 56dp header row,
     * which is 176dp, or 352px at density 2.
     */
    val collapseRangePx = with(density) { (tripWorkbenchHeroHeight - 56.dp).toPx() }
    val headerSolidProgressState = remember(collapseRangePx) {
        // Fraction of that range already scrolled, clamped to 0..1. With a 352px range, 176px of
        // scroll gives 0.5, and any scroll past 352px stays at 1.
        derivedStateOf { (scrollState.value / collapseRangePx).coerceIn(0f, 1f) }
    }
    val headerUsesSolidSurfaceState = remember(headerSolidProgressState) {
        // The threshold sits just under 1, so the header counts as solid a few pixels before the
        // range ends (about 345px of 352). This flag switches the button backgrounds and the
        // status-bar icons; derivedStateOf makes readers recompose only when it flips.
        derivedStateOf { headerSolidProgressState.value >= 0.98f }
    }
    /**
     * The hero's comment pill hides after 24 raw pixels of scroll, not dp, so the distance shrinks
     * on dense screens.
     */
    val heroCommentVisibleState = remember { derivedStateOf { scrollState.value < 24 } }
    /**
     * The list is rebuilt on every recomposition. The archive entry only opens the confirm dialog,
     * and it is disabled for users who cannot manage the lifecycle.
     */
    val overflowActions = listOf(
        TripPageOverflowAction(title = "成员与邀请", testTag = "trip-workbench-overflow-members", onClick = onOpenMembers),
        TripPageOverflowAction(
            title = "归档行程",
            testTag = "trip-workbench-overflow-archive",
            enabled = canManageLifecycle,
            onClick = { showArchiveConfirmDialogState.value = true },
        ),
    )

    // Status bar icons follow the header: light over the cover, dark once the header turns solid;
    // the appearance from before is restored on leaving.
    val window = (view.context as? Activity)?.window
    /**
     * Reads the light-status-bar flag once, when the effect starts and before the LaunchedEffect
     * below overwrites it, and hands the window, that earlier value and the view to the dispose
     * handler. Without an Activity window, the earlier value is null.
     */
    DisposableEffect(window, view) {
        val previous = window?.let { WindowInsetsControllerCompat(it, view).isAppearanceLightStatusBars }
        TripWorkbenchScreenTripWorkbenchScreenLambdaLambdaInlinedOnDisposeClosure42x41x1(window, previous, view)
    }
    LaunchedEffect(window, headerUsesSolidSurfaceState.value) {
        // A light status bar means dark icons, so the flag is true only while the header is solid.
        // The effect is keyed on the boolean, so it re-runs only when the flag flips, not on every
        // scrolled pixel.
        window?.let { WindowInsetsControllerCompat(it, view).isAppearanceLightStatusBars = headerUsesSolidSurfaceState.value }
    }
    /**
     * Initial load with forceRefresh false, so the refreshing flag is never raised for it. It runs
     * again whenever the repository or the trip id changes.
     */
    LaunchedEffect(repository, trip.id) {
        refreshWorkbench(repository, trip, scope, workbenchState, recentCommentsState, commentsLoadedState, isRefreshingState, false, errorMessageState)
    }
    // The loaded trip goes up to the caller, so the module links hand on the trip as loaded here
    // (share code, permission) rather than the summary the workbench was opened with.
    LaunchedEffect(summary) { if (summary != trip) onTripUpdated(summary) }

    /**
     * Full-screen container on the secondary background; the hero, header, scrolling content, FAB
     * and dialog are all drawn by the closure inside it.
     */
    Box(
        Modifier
            .fillMaxSize()
            .background(TriptzColors.backgroundSecondary)
            .testTag("trip-workbench"),
    ) {
        // Receives the MutableState holders rather than their values, so the children it draws can
        // write back (pending status, dialog flag, errors). It also receives callbacks, the merged
        // summary, the two permission flags and the three derived header states.
        TripWorkbenchScreenTripWorkbenchScreenClosure3(
            statusBarTop, repository, summary, workbenchState, recentCommentsState, commentsLoadedState, scope, isReadOnly,
            onOpenComments, onBackToList, showArchiveConfirmDialogState, onBack, onOpenEdit, context, overflowActions,
            statusBarTop + 56.dp, heroCommentVisibleState, isRefreshingState, scrollState, summary.status, canManageLifecycle,
            pendingStatusState, repository == null, onOpenBillingSummary, onOpenBudget, onOpenMembers, onOpenReferenceCenter,
            onOpenItinerary, onOpenReferenceContentDetail, onOpenReferenceRouteDetail, onOpenSettlement, onOpenSupplies,
            onOpenRiskLog, isStatusUpdatingState, onTripUpdated, errorMessageState, isArchivingState, headerSolidProgressState,
            headerUsesSolidSurfaceState,
        )()
    }
}

/**
 * Loads the workbench and its comments (newest first). A failed load keeps what is shown and puts
 * its error on the banner; the refreshing flag is set only for a forced (pull) refresh and
 * cleared when the load ends.
 */
internal fun refreshWorkbench(
    repository: TripRepository?,
    trip: TripSummary,
    scope: CoroutineScope,
    workbenchState: MutableState<TravelTripWorkbench?>,
    recentCommentsState: MutableState<List<TravelTripCommentItem>>,
    commentsLoadedState: MutableState<Boolean>,
    isRefreshingState: MutableState<Boolean>,
    forceRefresh: Boolean,
    errorMessageState: MutableState<String?>,
) {
    // Without a repository nothing loads and no state is touched, not even the refreshing flag.
    val repo = repository ?: return
    // Set before the launch so the pull indicator shows from the same frame. An unforced load
    // never raises the flag, although the finally block below still writes false.
    if (forceRefresh) isRefreshingState.value = true
    scope.launch {
        // The workbench and the comments load one after the other in one coroutine. Each call sits
        // in its own runCatching, so a failed workbench load does not stop the comment load.
        try {
            // On success the new workbench replaces the old one and any earlier error is cleared.
            // On failure the old workbench stays on screen and the banner gets the error, turned
            // into user text by toUserMessage with the given default message.
            runCatching { repo.getMyTripWorkbench(trip.id, forceRefresh) }
                .onSuccess { workbenchState.value = it; errorMessageState.value = null }
                .onFailure { errorMessageState.value = it.toUserMessage("工作台加载失败，请稍后重试") }
            // A failed comment load raises no banner; the previous list and the loaded flag stay
            // as they were.
            runCatching { repo.getMyTripComments(trip.id, forceRefresh) }
                .onSuccess { comments ->
                    recentCommentsState.value = comments.sortedWith(
                        TripWorkbenchScreenTripWorkbenchScreenRefreshWorkbenchInvokeSuspendLambdaInlinedSortedByDescendingClosure3x4x1(),
                    )
                    // Marked as loaded even when the list comes back empty.
                    commentsLoadedState.value = true
                }
        } finally {
            // Placed in finally, so the flag is cleared whether the loads succeed, fail or the
            // coroutine is cancelled.
            isRefreshingState.value = false
        }
    }
}

/**
 * Archives the trip; on success the dialog closes and [onArchive] runs, on failure the dialog
 * closes and the error is shown on the workbench. A second confirm while one runs is ignored.
 */
internal fun archiveTrip(
    repository: TripRepository?,
    scope: CoroutineScope,
    onArchive: () -> Unit,
    isArchivingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    trip: TripSummary,
    showArchiveConfirmDialogState: MutableState<Boolean>,
) {
    // With no repository there is no request and no flag change, and the dialog stays as it is.
    val repo = repository ?: return
    // Re-entry guard: while a request is in flight, a second confirm returns here without
    // launching anything.
    if (isArchivingState.value) return
    // The flag is raised and the old error cleared synchronously, before the launch, so the guard
    // holds and the chip shows its busy label from this frame on.
    isArchivingState.value = true
    errorMessageState.value = null
    scope.launch {
        // Catches every failure of the request, so the flag reset below always runs.
        val result = runCatching { repo.archiveMyTrip(trip.id) }
        // The flag reset and the dialog close happen before the result is dispatched, so onArchive
        // runs with the screen already idle. A caller that navigates away from there leaves no
        // busy state behind.
        isArchivingState.value = false
        showArchiveConfirmDialogState.value = false
        result
            .onSuccess { onArchive() }
            .onFailure { errorMessageState.value = it.toUserMessage("归档失败，请稍后重试") }
    }
}

/**
 * Sends the confirmed status, reloads the workbench and reports the changed trip; the pending
 * status is cleared only on success, so a failed change can be confirmed again.
 */
internal fun updateTripStatus(
    summary: TripSummary,
    repository: TripRepository?,
    scope: CoroutineScope,
    onTripChanged: (TripSummary) -> Unit,
    pendingStatusState: MutableState<TripStatus?>,
    workbenchState: MutableState<TravelTripWorkbench?>,
    isStatusUpdatingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    targetStatus: TripStatus,
) {
    // Same entry rule as archiveTrip: no repository, no request and no flag change.
    val repo = repository ?: return
    // Taps are ignored while an update runs; the status chips are also disabled during that time.
    if (isStatusUpdatingState.value) return
    isStatusUpdatingState.value = true
    errorMessageState.value = null
    scope.launch {
        // The update and the reload form one unit. If the update succeeds but the reload fails,
        // the failure branch runs and the pending status stays, so the same change can be
        // confirmed again.
        runCatching {
            repo.updateMyTripStatus(summary.id, targetStatus.toTravelTripStatusValue())
            // Uses forceRefresh true, the same flag a pull refresh passes, so the workbench is
            // fetched again after the change rather than peeked from memory.
            repo.getMyTripWorkbench(summary.id, forceRefresh = true)
        }.onSuccess { workbench ->
            workbenchState.value = workbench
            // Cleared only on success, which also hides the confirm row, because the pending
            // status now matches the current one or is null.
            pendingStatusState.value = null
            // The reported trip takes its status from the reloaded workbench, not from
            // targetStatus, so the caller gets what the reload returned.
            onTripChanged(summary.copy(status = workbench.status.toTripStatus()))
        }.onFailure {
            errorMessageState.value = it.toUserMessage("状态更新失败，请稍后重试")
        }
        // Reset after either outcome, outside runCatching, so the chips are enabled again whether
        // or not the change went through.
        isStatusUpdatingState.value = false
    }
}

/** Opens the system share sheet with the trip's invite link and share code. */
internal fun shareTripWorkbench(context: Context, trip: TripSummary) {
    // The invite link is built from a path that carries the share code, and the same code is also
    // written out as its own line in the text.
    val link = buildMobileH5OpenUrl("trip-invite/${trip.shareCode}")
    // Title in corner brackets, then a space and the date range only when the range is not blank,
    // then the link and the share code each on their own line. With a blank range, the newline
    // follows the title directly.
    val text = "「${trip.title}」${trip.dateRange.takeIf(String::isNotBlank)?.let { " $it" }.orEmpty()}\n$link\n分享码：${trip.shareCode}"
    // A plain-text ACTION_SEND, with the title as the subject and the composed text as the body.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, trip.title)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Wrapped in a chooser, so the system sheet appears even when a default app for text is set.
    context.startActivity(Intent.createChooser(intent, "分享行程"))
}

/** Cover hero: the trip's cover (or its palette), status, title and the newest comment. */
@Composable
internal fun TripWorkbenchHeroHeader(
    trip: TripSummary,
    comments: List<TravelTripCommentItem>,
    commentVisible: Boolean,
    modifier: Modifier = Modifier,
) {
    // The gradient from the trip's palette is always drawn first, so it shows while the image
    // loads and when there is no cover.
    Box(modifier.background(Brush.verticalGradient(listOf(trip.coverStart, trip.coverEnd)))) {
        // A null or blank URL skips the image; a loaded image is cropped to fill the hero and
        // covers the gradient.
        trip.coverUrl?.takeIf(String::isNotBlank)?.let { url ->
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        // Status, title and comment stack at the bottom-left, 52dp above the hero's bottom edge,
        // with 20dp side margins.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = 20.dp, end = 20.dp, bottom = 52.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Shows the status passed in with the trip, which is the merged summary's status.
            TripStatusPill(trip.status)
            Text(
                text = trip.title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = TriptzColors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("trip-workbench-title"),
            )
            // Only the first comment in the list is shown, so the hero depends on the caller's
            // sort order; an empty list hides the pill.
            val latest = comments.firstOrNull()
            // Needs both the scroll test and a comment. When latest is null, the text falls back
            // to an empty string, so the content still has a value to draw while it animates out.
            AnimatedVisibility(visible = commentVisible && latest != null) {
                Text(
                    text = latest?.let { "${it.displayName}：${it.content}" }.orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = TriptzColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.82f))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("trip-workbench-hero-comment"),
                )
            }
        }
    }
}

/** Header over the hero: back, title (fading in with the solid surface), edit, share and more. */
@Composable
internal fun TripWorkbenchHeader(
    title: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onShare: () -> Unit,
    overflowActions: List<TripPageOverflowAction>,
    headerOverlayHeight: Dp,
    solidProgress: Float,
    usesSolidSurface: Boolean,
    modifier: Modifier = Modifier,
) {
    // Menu state is local to the header and starts closed each time the header enters composition.
    var menuExpanded by remember { mutableStateOf(false) }
    // The background alpha follows scroll progress, from clear over the cover at 0 to the solid
    // primary color at 1. The height includes the status bar, so the bar area is tinted too.
    Box(modifier.height(headerOverlayHeight).background(TriptzColors.backgroundPrimary.copy(alpha = solidProgress))) {
        // The 56dp button row is pinned to the bottom of the overlay, which leaves the status-bar
        // strip above it empty.
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .align(Alignment.BottomCenter)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every button gets usesSolidSurface, so all of them swap their disc color at the same
            // moment the status-bar icons change.
            TripWorkbenchHeaderAction(TriptzBrandIcons.Back, "返回", "trip-workbench-back", usesSolidSurface, onBack)
            // The title fades in with the same progress value, so it is invisible while the hero
            // below still shows the large title.
            Text(
                text = title,
                modifier = Modifier.weight(1f).alpha(solidProgress),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = TriptzColors.textPrimary,
                maxLines = 1,
            )
            TripWorkbenchHeaderAction(TriptzBrandIcons.Edit, "编辑行程", "trip-workbench-edit", usesSolidSurface, onEdit)
            TripWorkbenchHeaderAction(TriptzBrandIcons.Share, "分享行程", "trip-workbench-share", usesSolidSurface, onShare)
            // The more button and its menu appear only when there are actions to list.
            if (overflowActions.isNotEmpty()) {
                Box {
                    TripWorkbenchHeaderAction(TriptzBrandIcons.More, "更多", "trip-workbench-more", usesSolidSurface) { menuExpanded = true }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Each item closes the menu before running its action, so an action that
                        // opens a dialog does not leave the menu open under it.
                        TripWorkbenchScreenTripWorkbenchCompactOverflowMenuClosure3x1(overflowActions) { action ->
                            menuExpanded = false
                            action.onClick()
                        }()
                    }
                }
            }
        }
    }
}

/**
 * Round 38dp button. Over the cover it gets a translucent white disc so the dark icon stays
 * readable; once the header is solid it uses the secondary background.
 */
@Composable
private fun TripWorkbenchHeaderAction(icon: TriptzBrandIcon, description: String, testTag: String, solid: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(if (solid) TriptzColors.backgroundSecondary else Color.White.copy(alpha = 0.82f))
            .clickable(onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        TriptzBrandIcon(icon, description, Modifier.size(18.dp), TriptzColors.textPrimary)
    }
}

/**
 * Draggable comments button: a tap opens the menu pill that leads to the comments, a long press
 * drags it up or down within the screen.
 */
@Composable
internal fun TripWorkbenchCollaborationFab(
    modifier: Modifier = Modifier,
    isReadOnly: Boolean,
    onOpenComments: () -> Unit,
) {
    val density = LocalDensity.current
    val hapticFeedback = LocalHapticFeedback.current
    // Whether the pill beside the button is open. It is not saveable, so it starts closed after
    // recreation.
    val expanded = remember { mutableStateOf(false) }
    // Saved across recreation, in pixels. Null means no position is stored, and the computed
    // default below is used instead.
    val fabOffsetYPx = rememberSaveable { mutableStateOf<Float?>(null) }
    BoxWithConstraints(modifier) {
        val fabSize = 52.dp
        // The bottom bound keeps the button 32dp above the container's bottom edge. It is coerced
        // to 0 for containers shorter than 84dp.
        val maxOffsetYPx = with(density) { (maxHeight - fabSize - 32.dp).toPx() }.coerceAtLeast(0f)
        // The top bound is 120dp, lowered to the bottom bound in short containers so that min
        // never exceeds max.
        val minOffsetYPx = with(density) { 120.dp.toPx() }.coerceAtMost(maxOffsetYPx)
        // The default sits 120dp above the bottom. For an 800dp container, max is 716dp, min is
        // 120dp and the default is 628dp. For a 150dp container, max and min are both 66dp, and
        // the raw default of -22dp is clamped up to 66dp.
        val defaultOffsetYPx = with(density) { (maxHeight - fabSize - 120.dp).toPx() }.coerceIn(minOffsetYPx, maxOffsetYPx)
        // Keyed on the two bounds, so it runs on first layout and again whenever the container
        // size changes. It gets the default, both bounds and the offset holder.
        LaunchedEffect(minOffsetYPx, maxOffsetYPx) {
            TripWorkbenchScreenTripWorkbenchCollaborationFabClosure1x1x1(defaultOffsetYPx, minOffsetYPx, maxOffsetYPx, fabOffsetYPx)(this)
        }
        if (expanded.value) {
            // This full-size layer exists only while the pill is open. It comes before the button
            // row, so the row is drawn above it and gets touches first.
            Box(Modifier.fillMaxSize().pointerInput(expanded) { TripWorkbenchScreenTripWorkbenchCollaborationFabClosure1x2x1(expanded)(this) })
        }
        // A stored offset wins over the default. Its value is read inside the offset lambda, so
        // the row moves at layout time without changing its measured size.
        val offsetY = fabOffsetYPx.value ?: defaultOffsetYPx
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset { IntOffset(0, offsetY.roundToInt()) }
                .padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The pill appears to the left of the button, because both sit in one row aligned to
            // the top end.
            AnimatedVisibility(visible = expanded.value) {
                TripWorkbenchScreenTripWorkbenchCollaborationFabClosure1x4x1(fabSize, onOpenComments, expanded, isReadOnly)(this)
            }
            Box(
                modifier = Modifier
                    .size(fabSize)
                    .clip(CircleShape)
                    .background(TriptzColors.brandGreen)
                    .border(1.dp, Color.White.copy(alpha = 0.6f), CircleShape)
                    .pointerInput(minOffsetYPx, maxOffsetYPx) {
                        // Drag handling restarts when the bounds change, so it always works with
                        // the current limits. It gets the haptic handle, the expanded state and
                        // the offset holder it writes dragged positions into.
                        TripWorkbenchScreenTripWorkbenchCollaborationFabClosure1x4x2x1(
                            hapticFeedback, expanded, defaultOffsetYPx, minOffsetYPx, maxOffsetYPx, fabOffsetYPx,
                        )(this)
                    }
                    .clickable { expanded.value = !expanded.value }
                    .testTag("trip-workbench-comment-fab"),
                contentAlignment = Alignment.Center,
            ) {
                TriptzBrandIcon(TriptzBrandIcons.Comment, "留言区", Modifier.size(22.dp), Color.White)
            }
        }
    }
}

/**
 * The scrolling content's first block: errors, the overview card (once the workbench has loaded),
 * the introduction and the module entries.
 */
@Composable
internal fun TripWorkbenchPrimaryCard(
    repository: TripRepository?,
    summary: TripSummary,
    workbench: TravelTripWorkbench?,
    currentStatus: TripStatus,
    canManageLifecycle: Boolean,
    pendingStatus: TripStatus?,
    onEdit: () -> Unit,
    onPendingStatusChange: (TripStatus) -> Unit,
    onConfirmStatus: () -> Unit,
    onClearPendingStatus: () -> Unit,
    onArchive: () -> Unit,
    isArchiving: Boolean,
    isStatusUpdating: Boolean,
    isReadOnly: Boolean,
    useSamples: Boolean,
    onOpenBills: () -> Unit,
    onOpenBudget: () -> Unit,
    onOpenMembers: () -> Unit,
    onOpenReferenceCenter: () -> Unit,
    onOpenItinerary: () -> Unit,
    onOpenContentReference: (String) -> Unit,
    onOpenRouteReference: (RoutePreview) -> Unit,
    onOpenSettlement: () -> Unit,
    onOpenSupplies: () -> Unit,
    errorMessage: String?,
    onRetry: () -> Unit = {},
) {
    // Fixed 14dp gaps separate the banner, the overview or placeholder, the introduction and the
    // module entries.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Before the workbench has loaded, the banner tells of the failed load and a tap retries it;
        // the header's back leaves.
        errorMessage?.let {
            // The retry hint is appended only while no workbench exists. After a load, the same
            // banner reports a failed change without being clickable, and onRetry defaults to
            // doing nothing.
            TripInlineStatusBanner(
                title = "操作未完成",
                description = if (workbench == null) "$it，点此重试" else it,
                modifier = Modifier.clickable(enabled = workbench == null, onClick = onRetry).testTag("trip-workbench-error"),
            )
        }
        // The overview card needs a non-null workbench, so the placeholder below stands in until
        // the first successful load.
        if (workbench != null) {
            TripWorkbenchScreenTripWorkbenchPrimaryCardClosure1x1x1x3(
                repository, summary, workbench, currentStatus, canManageLifecycle, pendingStatus, onEdit, onPendingStatusChange,
                onConfirmStatus, onClearPendingStatus, onArchive, isArchiving, isStatusUpdating, isReadOnly, useSamples,
                onOpenBills, onOpenBudget, onOpenMembers, onOpenReferenceCenter, onOpenContentReference, onOpenRouteReference,
            )()
        } else {
            // Placeholder title: sample mode shows the trip's own title, a recorded error shows a
            // not-loaded title, and otherwise a loading title.
            TripEmptyInlineNotice(
                title = if (useSamples) summary.title else if (errorMessage != null) "工作台未加载" else "正在加载工作台",
                description = "行程概览、预算和成员会显示在这里。",
            )
        }
        // Shown only for non-blank text. The introduction comes from the summary, which the
        // workbench copy never overwrites.
        summary.introduction?.takeIf(String::isNotBlank)?.let { introduction ->
            TripPanelCard(title = "行程简介") { TripWorkbenchScreenTripWorkbenchPrimaryCardClosure1x1x1x2x1(introduction)(this) }
        }
        // The module entries are drawn whether or not the workbench has loaded, with their counts
        // filled in by placeholders until it does.
        TripWorkbenchScreenTripWorkbenchPrimaryCardClosure1x1x1x4(
            workbench, useSamples, onOpenItinerary, onOpenMembers, onOpenReferenceCenter, onOpenSettlement, onOpenSupplies,
        )()
    }
}

/**
 * Overview card: title, dates, status, tags, the four metrics, and for managers the two-step status
 * change and archive. Read-only trips show a view-only note instead of the controls.
 */
@Composable
internal fun TripWorkbenchSummaryCard(
    tripRepository: TripRepository?,
    trip: TripSummary,
    workbench: TravelTripWorkbench,
    currentStatus: TripStatus,
    canManageLifecycle: Boolean,
    pendingStatus: TripStatus?,
    onEdit: () -> Unit,
    onSelectStatus: (TripStatus) -> Unit,
    onConfirmStatus: () -> Unit,
    onCancelStatus: () -> Unit,
    onArchive: () -> Unit,
    isArchiving: Boolean,
    isStatusUpdating: Boolean,
    isReadOnly: Boolean,
    useSamples: Boolean,
    onOpenBills: () -> Unit,
    onOpenBudget: () -> Unit,
    onOpenMembers: () -> Unit,
    onOpenReferenceCenter: () -> Unit,
    onOpenContentReference: (String) -> Unit,
    onOpenRouteReference: (RoutePreview) -> Unit,
) {
    // Each metric is paired with the callback its card opens. For budget, progress is null without
    // a total budget, so no bar is drawn; otherwise the percent is clamped, so 135 gives a full
    // bar and -5 an empty one.
    val metrics = listOf(
        WorkbenchMetric(
            title = "预算",
            value = workbench.totalBudget?.let(::formatTripMoney) ?: "未设置",
            detail = "已花费 ${formatTripMoney(workbench.totalSpentAmount)}",
            testTag = "trip-workbench-metric-budget",
            conclusion = workbench.remainingBudgetAmount?.let { "剩余 ${formatTripMoney(it)}" },
            progress = workbench.totalBudget?.let { workbench.budgetUsedPercent.coerceIn(0, 100) / 100f },
        ) to onOpenBudget,
        WorkbenchMetric("账单", "${workbench.billCount} 笔", "结算 ${workbench.settlementSnapshotCount} 次", "trip-workbench-metric-bills") to onOpenBills,
        WorkbenchMetric(
            title = "成员",
            value = "${workbench.memberCount} 人",
            detail = if (workbench.pendingJoinRequestCount > 0) "${workbench.pendingJoinRequestCount} 个加入申请待处理" else "暂无待处理申请",
            testTag = "trip-workbench-metric-members",
        ) to onOpenMembers,
        WorkbenchMetric(
            title = "关联",
            value = "${workbench.totalReferenceCount} 项",
            detail = "内容 ${workbench.cmsReferenceCount} · 路线 ${workbench.routeReferenceCount} · 向导 ${workbench.guideBookingReferenceCount}",
            testTag = "trip-workbench-metric-references",
        ) to onOpenReferenceCenter,
    )
    // Dates are cut to their first ten characters, which keeps just the date of an ISO-style
    // timestamp; shorter strings are kept whole.
    TripPanelCard(
        title = workbench.name,
        subtitle = "${workbench.startDate.take(10)} 至 ${workbench.endDate.take(10)}",
        modifier = Modifier.testTag("trip-workbench-summary"),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TripStatusPill(currentStatus)
            // Archived trips get a plain label next to the status pill.
            if (workbench.isArchived) {
                Text("已归档", style = MaterialTheme.typography.labelMedium, color = TriptzColors.textTertiary, modifier = Modifier.testTag("trip-workbench-archived"))
            }
        }
        TripTagGroup(workbench.tags)
        // chunked(2) turns the four metrics into two rows of two, and each card takes an equal
        // weighted share of its row.
        metrics.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (metric, onClick) -> TripWorkbenchMetricCard(metric, onClick, Modifier.weight(1f)) }
            }
        }
        // Read-only users get a fixed content block in place of the status controls; the controls
        // need both write access and Manage.
        if (isReadOnly) {
            `ComposableSingletons$TripWorkbenchScreenKt`.lambda_1(this)
        } else if (canManageLifecycle) {
            Text("行程状态", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = TriptzColors.textPrimary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per status. The highlighted chip is the pending choice if there is one,
                // else the current status. Tapping the current status cancels a pending change
                // instead of selecting it.
                TripStatus.entries.forEach { status ->
                    TripWorkbenchChip(
                        label = status.title,
                        selected = (pendingStatus ?: currentStatus) == status,
                        enabled = !isStatusUpdating,
                        testTag = "trip-workbench-status-${status.name.lowercase()}",
                        onClick = { if (status == currentStatus) onCancelStatus() else onSelectStatus(status) },
                    )
                }
            }
            // The confirm row appears only for a real change; a pending status equal to the
            // current one shows nothing.
            if (pendingStatus != null && pendingStatus != currentStatus) {
                Text("将行程状态改为「${pendingStatus.title}」？", style = MaterialTheme.typography.bodySmall, color = TriptzColors.textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TripWorkbenchChip("取消", false, !isStatusUpdating, "trip-workbench-status-cancel", onCancelStatus)
                    // Both chips are disabled during the request; the confirm chip keeps its
                    // selected style and shows a busy label.
                    TripWorkbenchChip(if (isStatusUpdating) "更新中" else "确认修改", true, !isStatusUpdating, "trip-workbench-status-confirm", onConfirmStatus)
                }
            }
        }
        // Edit appears for anyone who can write; archive appears only for managers and is
        // disabled, with a busy label, while archiving runs.
        if (!isReadOnly) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TripWorkbenchChip("编辑基础信息", false, true, "trip-workbench-edit-basics", onEdit)
                if (canManageLifecycle) {
                    TripWorkbenchChip(if (isArchiving) "归档中" else "归档行程", false, !isArchiving, "trip-workbench-archive", onArchive)
                }
            }
        }
    }
}

/**
 * The conclusion line and the progress bar render only when the metric carries them, so cards
 * other than budget are shorter.
 */
@Composable
private fun TripWorkbenchMetricCard(metric: WorkbenchMetric, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(TriptzColors.backgroundSecondary)
            .clickable(onClick = onClick)
            .padding(12.dp)
            .testTag(metric.testTag),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(metric.title, style = MaterialTheme.typography.labelMedium, color = TriptzColors.textSecondary)
        Text(metric.value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = TriptzColors.textPrimary)
        Text(metric.detail, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        metric.conclusion?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = TriptzColors.brandGreenDark) }
        metric.progress?.let { progress ->
            Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(TriptzColors.backgroundTertiary)) {
                // The inner bar's width is the progress fraction of the track, so 0.25 fills a
                // quarter of it.
                Box(Modifier.fillMaxWidth(progress).height(4.dp).background(TriptzColors.brandGreen))
            }
        }
    }
}

/**
 * Alpha is applied to the drawn chip. A disabled chip fades to half opacity and ignores taps
 * through clickable(enabled = false).
 */
@Composable
private fun TripWorkbenchChip(label: String, selected: Boolean, enabled: Boolean, testTag: String, onClick: () -> Unit) {
    Text(
        text = label,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = if (selected) Color.White else TriptzColors.textPrimary,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) TriptzColors.brandGreen else TriptzColors.backgroundSecondary)
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag(testTag),
    )
}

/** Entries to the trip's modules, each with its counts from the workbench. */
@Composable
internal fun TripWorkbenchModulesSection(
    workbench: TravelTripWorkbench?,
    useSamples: Boolean,
    onOpenItinerary: (() -> Unit)?,
    onOpenMembers: () -> Unit,
    onOpenReferenceCenter: () -> Unit,
    onOpenSettlement: () -> Unit,
    onOpenSupplies: () -> Unit,
) {
    // Counts show a dash until the workbench loads; the samples have none, so they show zero.
    fun count(read: (TravelTripWorkbench) -> Int): String = workbench?.let { read(it).toString() } ?: if (useSamples) "0" else "—"
    // listOfNotNull drops the itinerary entry when no itinerary callback is given; the other four
    // entries are always present, each paired with the callback its row opens.
    val modules = listOfNotNull(
        onOpenItinerary?.let {
            WorkbenchModule(
                "行程安排", TriptzIconSource.Brand(TriptzBrandIcons.Itinerary), "trip-workbench-module-itinerary", "按天安排行程",
                listOf(WorkbenchModuleStat("天", count { it.itineraryDayCount }), WorkbenchModuleStat("项", count { it.itineraryItemCount })),
            ) to it
        },
        WorkbenchModule(
            "成员", TriptzIconSource.Brand(TriptzBrandIcons.Members), "trip-workbench-module-members", "成员与加入申请",
            listOf(WorkbenchModuleStat("人", count { it.memberCount }), WorkbenchModuleStat("待审", count { it.pendingJoinRequestCount })),
        ) to onOpenMembers,
        WorkbenchModule(
            "物资", TriptzIconSource.Brand(TriptzBrandIcons.Backpack), "trip-workbench-module-supplies", "出行物资清单",
            listOf(WorkbenchModuleStat("件", count { it.supplyItemCount }), WorkbenchModuleStat("待确认", count { it.pendingSupplyConfirmationCount })),
        ) to onOpenSupplies,
        WorkbenchModule(
            "关联", TriptzIconSource.Brand(TriptzBrandIcons.Bookmark), "trip-workbench-module-references", "内容、路线与向导预订",
            listOf(WorkbenchModuleStat("项", count { it.totalReferenceCount })),
        ) to onOpenReferenceCenter,
        WorkbenchModule(
            "结算", TriptzIconSource.Brand(TriptzBrandIcons.SplitBill), "trip-workbench-module-settlement", "分摊与结算",
            listOf(WorkbenchModuleStat("次", count { it.settlementSnapshotCount })),
        ) to onOpenSettlement,
    )
    // Rows keep the fixed order listed above. Each row runs its own callback and is tagged for
    // tests with its module tag.
    TripPanelCard(title = "协作模块") {
        modules.forEach { (module, onClick) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(TriptzColors.backgroundSecondary)
                    .clickable(onClick = onClick)
                    .padding(12.dp)
                    .testTag(module.testTag),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                TriptzIcon(module.icon, null, Modifier.size(20.dp))
                Column(Modifier.weight(1f)) {
                    Text(module.title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = TriptzColors.textPrimary)
                    Text(module.detail, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
                }
                // Stats are joined with a middle dot, value before label, so a workbench with 3
                // days and 12 items shows "3天 · 12项", and before loading it shows dashes in place
                // of the numbers.
                Text(
                    module.stats.joinToString(" · ") { "${it.value}${it.label}" },
                    style = MaterialTheme.typography.labelMedium,
                    color = TriptzColors.textSecondary,
                )
            }
        }
    }
}

/**
 * Other trips to jump to. Only the samples are at hand here, so with a repository the section is
 * left out.
 */
@Composable
internal fun TripOtherTripsSection(
    currentSummary: TripSummary,
    useSamples: Boolean,
    onOpenOtherTrip: (TripSummary) -> Unit,
) {
    // With a repository the list is always empty and the function returns before drawing anything.
    // In sample mode the current trip and archived samples are left out, and if nothing remains
    // the section is omitted.
    val others = if (useSamples) tripSamples.filter { it.id != currentSummary.id && !it.isArchived } else emptyList()
    if (others.isEmpty()) return
    TripPanelCard(title = "其他行程") {
        others.forEach { other -> TripCard(other, onClick = { onOpenOtherTrip(other) }) }
    }
}
