/*
 * Renders the members panel body as content for a parent Column: first a join-request section,
 * then the member roster. The constructor captures display lists, the trip, the repository, a
 * coroutine scope and several MutableState holders from the enclosing screen, and invoke reads
 * them during composition. Which request section appears depends on whether any requests exist and
 * whether the viewer can manage members. For managers, each request card gets approve and reject
 * callbacks that pass the shared states, the request id and a flag to processJoinRequest.
 * processingRequestIdState decides which card shows progress and whether any card is enabled.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * 成员面板内容：待审核申请与成员名单。
 *
 * @param requestsForDisplay 待审核申请列表。
 * @param canManageMembers 是否可处理申请。
 * @param tripRepository 后端仓库。
 * @param scope 审核协程作用域。
 * @param trip 当前行程。
 * @param membersState 成员列表状态。
 * @param joinRequestsState 待审核申请状态。
 * @param processingRequestIdState 处理中申请 ID 状态。
 * @param errorMessageState 审核动作错误提示状态。
 * @param isLoadingState 加载状态。
 * @param membersForDisplay 当前可展示成员。
 */
internal class TripMembersScreenTripMembersScreenClosure4x3(
    private val requestsForDisplay: List<TripJoinRequestPreview>,
    private val canManageMembers: Boolean,
    private val tripRepository: TripRepository?,
    private val scope: CoroutineScope,
    private val trip: TripSummary,
    private val membersState: MutableState<List<TripMemberPreview>?>,
    private val joinRequestsState: MutableState<List<TripJoinRequestPreview>?>,
    private val processingRequestIdState: MutableState<String?>,
    private val errorMessageState: MutableState<String?>,
    private val isLoadingState: MutableState<Boolean>,
    private val membersForDisplay: List<TripMemberPreview>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Brings the parent's ColumnScope into receiver position so ColumnScope-scoped composables
        // can be called in the body.
        with(columnScope) {
            // There are three cases, checked in order: no requests shows a notice whose wording
            // depends on the manage flag; requests without manage rights show only a count banner;
            // otherwise the full review panel is shown. For example, 3 requests and
            // canManageMembers false gives a banner with the count 3 and no cards.
            if (requestsForDisplay.isEmpty()) {
                TripEmptyInlineNotice(
                    title = if (canManageMembers) "暂无待审核申请" else "暂无可处理申请",
                    description = if (canManageMembers) "有新申请时会显示在这里。" else "仅管理员可处理。",
                )
            } else if (canManageMembers.not()) {
                // Non-managers see how many requests are pending but get no cards and no approve
                // or reject actions.
                TripInlineStatusBanner(
                    title = "待审核 ${requestsForDisplay.size} 条",
                    description = "仅管理员可处理。",
                )
            } else {
                // The test tag on this Column marks the review panel. It is only composed when the
                // viewer can manage members and at least one request exists.
                Column(
                    modifier = Modifier.testTag("trip-members-review-panel"),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    TripInlineStatusBanner(
                        title = "待审核 ${requestsForDisplay.size} 条",
                        description = "通过后即可加入行程。",
                    )
                    // One card is composed per request, in list order, under the summary banner.
                    requestsForDisplay.forEach { request ->
                        val isProcessing = processingRequestIdState.value == request.id
                        // Any non-null processing id disables every card, not only the card being
                        // processed. For example, while request "a" is in flight, card "a" shows
                        // processing and card "b" is disabled too, so no second action can start
                        // until the id is cleared.
                        val isDisabled = processingRequestIdState.value != null
                        // The callback is remembered with the repository, scope, trip, the two
                        // list states and the request as keys. It is reused across recompositions
                        // and rebuilt only when one of those keys changes.
                        val onApprove =
                            remember(
                                tripRepository,
                                scope,
                                trip,
                                membersState,
                                joinRequestsState,
                                request,
                            ) {
                                {
                                    // The state holders are passed as MutableState, not as values,
                                    // so processJoinRequest works with the same state objects that
                                    // drive this panel.
                                    processJoinRequest(
                                        repository = tripRepository,
                                        scope = scope,
                                        processingRequestId = processingRequestIdState,
                                        errorMessage = errorMessageState,
                                        summary = trip,
                                        loadedMembers = membersState,
                                        loadedJoinRequests = joinRequestsState,
                                        isLoading = isLoadingState,
                                        requestId = request.id,
                                        approve = true,
                                    )
                                }
                            }
                        // Identical to onApprove except approve = false, so approve and reject
                        // share the same state handling.
                        val onReject =
                            remember(
                                tripRepository,
                                scope,
                                trip,
                                membersState,
                                joinRequestsState,
                                request,
                            ) {
                                {
                                    processJoinRequest(
                                        repository = tripRepository,
                                        scope = scope,
                                        processingRequestId = processingRequestIdState,
                                        errorMessage = errorMessageState,
                                        summary = trip,
                                        loadedMembers = membersState,
                                        loadedJoinRequests = joinRequestsState,
                                        isLoading = isLoadingState,
                                        requestId = request.id,
                                        approve = false,
                                    )
                                }
                            }
                        // isProcessing and enabled both come from the same processing-id state
                        // read at the start of this iteration.
                        TripReviewCandidateCard(
                            preview = request,
                            isProcessing = isProcessing,
                            enabled = !isDisabled,
                            onApprove = onApprove,
                            onReject = onReject,
                        )
                    }
                }
            }
            // The member roster comes after the request section in all three branches. An empty
            // membersForDisplay leaves this Column empty.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each member row gets only its preview and has no callbacks, so this part of the
                // panel is display-only.
                membersForDisplay.forEach { member ->
                    TripMemberRow(preview = member)
                }
            }
        }
    }
}
