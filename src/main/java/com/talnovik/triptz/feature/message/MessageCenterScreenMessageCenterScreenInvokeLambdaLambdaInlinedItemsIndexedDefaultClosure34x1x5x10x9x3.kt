package com.talnovik.triptz.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talnovik.triptz.feature.im.ImConversationListItem

/**
 * One conversation row; a tap marks it read locally and opens it.
 */
internal class MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x10x9x3(
    private val items: List<ImConversationListItem>,
    private val visibleConversations: List<ImConversationListItem>,
    private val summary: MutableState<MessageCenterSummary?>,
    private val conversations: MutableState<List<ImConversationListItem>>,
    private val activeConversation: MutableState<ImConversationListItem?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items.
        val conversation = items[index]
        val isFirst = index == 0
        // The last-row flag compares against visibleConversations, not items, so the two lists are
        // expected to share the same length and order.
        val isLast = index == visibleConversations.lastIndex
        // The click handler is rebuilt only when summary, conversations or this row's conversation
        // changes. activeConversation is not a key; it is a state object that is read and
        // written when the click happens.
        val onClick = remember(summary, conversations, conversation) {
            MessageCenterScreenMessageCenterScreenClosure34x1x5x2x1x3x1x1(
                conversation,
                summary,
                conversations,
                activeConversation
            )
        }
        MessageConversationListRow(conversation, isFirst, isLast, onClick)
    }
}
