/*
 * Renders the trip members screen body as a composable lambda object that holds the screen's state
 * and callbacks passed in from its caller. It reads the error and display lists to draw a status
 * line and two count tiles. It then hands the invite callbacks to one panel and the repository,
 * coroutine scope and mutable states to the member-list panel, which can write back to them.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.theme.TriptzColors

import kotlinx.coroutines.CoroutineScope

// Content of the members screen scaffold: error line, member/request metrics, invite panel and member list panel.
internal class TripMembersScreenTripMembersScreenClosure4(
    private val errorMessage: MutableState<String?>,
    private val membersForDisplay: List<TripMemberPreview>,
    private val requestsForDisplay: List<TripJoinRequestPreview>,
    private val canManageMembers: Boolean,
    private val onOpenPublicInvite: () -> Unit,
    private val trip: TripSummary,
    private val context: Context,
    private val onInviteClipboardWritten: (String, Long) -> Unit,
    private val tripRepository: TripRepository?,
    private val scope: CoroutineScope,
    private val members: MutableState<List<TripMemberPreview>?>,
    private val joinRequests: MutableState<List<TripJoinRequestPreview>?>,
    private val processingRequestId: MutableState<String?>,
    private val isLoading: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The error line takes no space unless the shared error state holds non-blank text.
        if (!this.errorMessage.value.isNullOrBlank()) {
            Text(
                text = this.errorMessage.value ?: "成员同步失败",
                color = TriptzColors.like,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Both tiles use weight(1f), so they split the row's width evenly with a 10 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Counts come from the display lists captured at construction, so they change only
            // when a new instance is built with new lists.
            TripMetricTile("成员", this@TripMembersScreenTripMembersScreenClosure4.membersForDisplay.size.toString(), "当前协作人数", Modifier.weight(1f))
            // The subtitle under the pending count depends on canManageMembers.
            TripMetricTile("待审核", this@TripMembersScreenTripMembersScreenClosure4.requestsForDisplay.size.toString(), if (this@TripMembersScreenTripMembersScreenClosure4.canManageMembers) "可处理" else "仅管理员可处理", Modifier.weight(1f))
        }
        TripPanelCard("邀请协作", content = { TripMembersScreenTripMembersScreenClosure4x2(this@TripMembersScreenTripMembersScreenClosure4.onOpenPublicInvite, this@TripMembersScreenTripMembersScreenClosure4.trip, this@TripMembersScreenTripMembersScreenClosure4.context, this@TripMembersScreenTripMembersScreenClosure4.onInviteClipboardWritten)(this) })
        // The list panel gets the same MutableState holders this screen reads, so its updates
        // reach the error line on recomposition.
        TripPanelCard("协作名单", content = { TripMembersScreenTripMembersScreenClosure4x3(requestsForDisplay, canManageMembers, tripRepository, scope, trip, members, joinRequests, processingRequestId, errorMessage, isLoading, membersForDisplay)(this) })
    }
}
