package com.talnovik.triptz.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talnovik.triptz.feature.im.ImConversationListItem

class MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x10x9x3(
    private val items: List<ImConversationListItem>,
    private val visibleConversations: List<ImConversationListItem>,
    private val summary: MutableState<MessageCenterSummary>,
    private val conversations: MutableState<List<ImConversationListItem>>,
    private val activeConversation: MutableState<ImConversationListItem?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // Each parameter gets two bits. A zero pair means the caller gave no stability hint, so
        // scope (low pair) and index (next pair) are compared here: 4 or 32 means changed, 2 or 16
        // means the same.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) {
                4
            } else {
                2
            }
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        // Neither scope nor index changed: reuse the previous composition.
        if (dirty and 0x93 == 0x92) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1091073711,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)"
            )
        }
        // The index must be within items. Out-of-range access throws before any group is opened.
        val conversation = items[index]
        composer.startReplaceGroup(2002484348)
        sourceInformation(composer, "CP(1)*1380@63118L121,1376@62835L439:MessageCenterScreen.kt#rdwa5g")
        val isFirst = index == 0
        // The last-row flag compares against visibleConversations, not items, so the two lists are
        // expected to share the same length and order.
        val isLast = index == visibleConversations.lastIndex
        composer.startReplaceGroup(2004267657)
        sourceInformation(composer, "CC(remember):MessageCenterScreen.kt#9igjgp")
        // The click handler is rebuilt only when summary, conversations or this row's conversation
        // changes. activeConversation is not checked; it is a state object that is read and
        // written when the click happens.
        val invalid = composer.changed(summary) or
            composer.changed(conversations) or
            composer.changed(conversation)
        val value = composer.rememberedValue()
        val onClick = if (invalid || value == Composer.Empty) {
            MessageCenterScreenMessageCenterScreenClosure34x1x5x2x1x3x1x1(
                conversation,
                summary,
                conversations,
                activeConversation
            ).also { composer.updateRememberedValue(it) }
        } else {
            // The value stored by this remember group is always the handler built above, so the
            // cast holds as long as the group keeps its key.
            value as () -> Unit
        }
        composer.endReplaceGroup()
        // The trailing 0 passes no stability hints, so the row compares all of its own arguments.
        MessageConversationListRow(
            conversation,
            isFirst,
            isLast,
            onClick,
            composer,
            0
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
