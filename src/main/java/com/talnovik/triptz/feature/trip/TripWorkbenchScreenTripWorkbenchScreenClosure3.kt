/*
 * Draws the trip workbench page as layers in one full-screen Box, ordered by zIndex: the hero
 * header at 0, the pull-to-refresh content at 1, the top header at 3, the collaboration FAB at 4
 * and the progress pill at 6. The archive dialog has no zIndex. The class holds every piece of
 * screen state and every callback as a constructor field. It implements a composable function
 * type, so an instance can be passed wherever composable content is expected. Pull-to-refresh and
 * the content's retry both call refreshWorkbench with the same shared state holders. Archiving
 * runs through a confirm dialog driven by showArchiveConfirmDialogState and isArchivingState.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are shared with the content and helper calls, which write to them.
 * Reading their .value inside invoke makes the layers recompose when those writes land.
 */
internal class TripWorkbenchScreenTripWorkbenchScreenClosure3(
    private val statusBarTop: Dp,
    private val tripRepository: TripRepository?,
    private val trip: TripSummary,
    private val workbenchState: MutableState<TravelTripWorkbench?>,
    private val recentCommentsState: MutableState<List<TravelTripCommentItem>>,
    private val commentsLoadedState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isReadOnly: Boolean,
    private val onOpenComments: () -> Unit,
    private val onArchive: () -> Unit,
    private val showArchiveConfirmDialogState: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val onEdit: () -> Unit,
    private val context: Context,
    private val overflowActions: List<TripPageOverflowAction>,
    private val headerOverlayHeight: Dp,
    private val heroCommentVisibleState: State<Boolean>,
    private val isRefreshingState: MutableState<Boolean>,
    private val scrollState: ScrollState,
    private val currentStatus: TripStatus,
    private val canManageLifecycle: Boolean,
    private val pendingStatusState: MutableState<TripStatus?>,
    private val useSamples: Boolean,
    private val onOpenBills: () -> Unit,
    private val onOpenBudget: () -> Unit,
    private val onOpenMembers: () -> Unit,
    private val onOpenReferenceCenter: () -> Unit,
    private val onOpenItinerary: () -> Unit,
    private val onOpenContentReference: (String) -> Unit,
    private val onOpenRouteReference: (RoutePreview) -> Unit,
    private val onOpenSettlement: () -> Unit,
    private val onOpenSupplies: () -> Unit,
    private val onOpenOtherTrip: (TripSummary) -> Unit,
    private val isStatusUpdatingState: MutableState<Boolean>,
    private val onTripChanged: (TripSummary) -> Unit,
    private val errorMessageState: MutableState<String?>,
    private val isArchivingState: MutableState<Boolean>,
    private val headerSolidProgressState: State<Float>,
    private val headerUsesSolidSurfaceState: State<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(Modifier.fillMaxSize()) {
            // The hero height includes statusBarTop, so the hero reaches up under the status bar.
            // For example, a 280dp hero height with a 24dp status bar gives a 304dp box.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(tripWorkbenchHeroHeight + statusBarTop)
                    .align(Alignment.TopStart)
                    .zIndex(0.0f)
            ) {
                // Reading both state values here means the hero recomposes when the recent
                // comments or the comment visibility flag change.
                TripWorkbenchHeroHeader(
                    trip,
                    recentCommentsState.value,
                    heroCommentVisibleState.value,
                    Modifier.fillMaxSize()
                )
            }
            // The same flag that refreshWorkbench receives as isRefreshingState drives the
            // container's spinner. The spinner shows only while that call keeps it true.
            val isRefreshing = isRefreshingState.value
            // Only the refreshing label is overridden; it reads "syncing the workbench".
            val strings = TriptzPullToRefreshStrings(
                refreshing = "正在同步工作台"
            )
            // The onRefresh and onRetry lambdas pass identical arguments to refreshWorkbench, so a
            // retry from the content behaves exactly like a pull-down refresh.
            TriptzPullToRefreshContainer(
                refreshing = isRefreshing,
                onRefresh = {
                    refreshWorkbench(
                        tripRepository,
                        trip,
                        scope,
                        workbenchState,
                        recentCommentsState,
                        commentsLoadedState,
                        isRefreshingState,
                        true,
                        errorMessageState
                    )
                },
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(1.0f),
                strings = strings,
                testTag = "trip-workbench-refresh",
                content = { TripWorkbenchScreenTripWorkbenchScreenClosure3x1x3(
                    scrollState,
                    statusBarTop.value,
                    tripRepository,
                    trip,
                    currentStatus,
                    canManageLifecycle,
                    onEdit,
                    pendingStatusState,
                    showArchiveConfirmDialogState,
                    isReadOnly,
                    useSamples,
                    onOpenBills,
                    onOpenBudget,
                    onOpenMembers,
                    onOpenReferenceCenter,
                    onOpenItinerary,
                    onOpenContentReference,
                    onOpenRouteReference,
                    onOpenSettlement,
                    onOpenSupplies,
                    onOpenOtherTrip,
                    workbenchState,
                    isStatusUpdatingState,
                    scope,
                    onTripChanged,
                    errorMessageState,
                    isArchivingState,
                    onRetry = {
                        refreshWorkbench(
                            tripRepository, trip, scope, workbenchState, recentCommentsState, commentsLoadedState,
                            isRefreshingState, true, errorMessageState
                        )
                    }
                )(this) }
            )
            // The FAB is full size at zIndex 4, so it draws above the header at 3. It gets
            // isReadOnly along with the comments callback.
            TripWorkbenchCollaborationFab(
                Modifier
                    .fillMaxSize()
                    .zIndex(4.0f),
                isReadOnly,
                onOpenComments
            )
            // The dialog exists only while the flag is true. Its label and inFlight state follow
            // isArchivingState, so the confirm button shows a working label during the request.
            if (showArchiveConfirmDialogState.value) {
                TripConfirmDialog(
                    title = "归档行程",
                    message = "归档后将无法继续修改这个行程。",
                    detail = "归档后工作台、基础信息和协作内容都会切换为只读状态。",
                    confirmLabel = if (isArchivingState.value) "归档中" else "确认归档",
                    inFlight = isArchivingState.value,
                    testTag = "trip-workbench-archive-dialog",
                    onConfirm = {
                        archiveTrip(
                            tripRepository,
                            scope,
                            onArchive,
                            isArchivingState,
                            errorMessageState,
                            trip,
                            showArchiveConfirmDialogState
                        )
                    },
                    onDismiss = {
                        if (!isArchivingState.value) {
                            showArchiveConfirmDialogState.value = false
                        }
                    }
                )
            }
            // The title is fixed. The header's solid-surface progress and mode come from state
            // read here, so the header restyles whenever those values change.
            TripWorkbenchHeader(
                title = "行程",
                onBack = onBack,
                onEdit = onEdit,
                onShare = {
                    shareTripWorkbench(context, trip)
                },
                overflowActions = overflowActions,
                headerOverlayHeight = headerOverlayHeight,
                solidProgress = headerSolidProgressState.value,
                usesSolidSurface = headerUsesSolidSurfaceState.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .zIndex(3.0f)
                    .testTag("trip-workbench-header")
            )
            // Floating pill shown while a status change or archive request is running.
            if (isStatusUpdatingState.value || isArchivingState.value) {
                // The pill sits 54dp below the status bar inset. At zIndex 6 it is the topmost
                // layer. RoundedCornerShape(999.dp) fully rounds both ends for any pill shorter
                // than 1998dp.
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(top = 54.dp)
                        .zIndex(6.0f)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.82f))
                        .border(1.dp, Color.White.copy(alpha = 0.24f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("trip-workbench-status-updating-indicator")
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = TriptzColors.brandGreenDark,
                            strokeWidth = 2.dp
                        )
                        // When both flags are true, the archiving message wins over the status
                        // update message.
                        Text(
                            text = if (isArchivingState.value) "正在归档行程" else "正在更新行程状态",
                            color = TriptzColors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}
