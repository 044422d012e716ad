/*
 * Callback that marks one conversation read in local state only. It passes the summary,
 * conversation list and active conversation states with the captured conversation to
 * markConversationReadLocally and never touches a repository.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.feature.im.ImConversationListItem

internal class MessageCenterScreenMessageCenterScreenClosure34x1x5x2x1x3x1x1(
    private val conversation: ImConversationListItem,
    private val summaryState: MutableState<MessageCenterSummary?>,
    private val conversationsState: MutableState<List<ImConversationListItem>>,
    private val activeConversationState: MutableState<ImConversationListItem?>
) : () -> Unit {
    override fun invoke() {
        markConversationReadLocally(
            summaryState,
            conversationsState,
            activeConversationState,
            conversation
        )
    }
}
