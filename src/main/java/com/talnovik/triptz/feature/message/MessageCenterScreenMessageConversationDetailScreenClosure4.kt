/*
 * Draws the body of a chat conversation detail screen as a composable function object whose
 * constructor captures every value and callback, so each invoke reads only that captured state.
 * Control flows top to bottom: a header, an optional degraded-network banner, then exactly one of
 * a loading spinner, a full-screen error, or the content area. The content area is a message list
 * or empty state, followed by the composer. The list state and the unseen-message counter are
 * shared between the list, the floating new-messages pill and the coroutine its click launches.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.feature.im.ImConversationListItem
import com.talnovik.triptz.feature.im.ImMessageListItem
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing a composable function type lets callers pass an instance wherever content of type
 * () -> Unit is expected. All inputs are immutable snapshots except unseenMessageCount, which is a
 * mutable state holder read and passed on by this class.
 */
internal class MessageCenterScreenMessageConversationDetailScreenClosure4(
    private val conversation: ImConversationListItem,
    private val onBack: () -> Unit,
    private val messages: List<ImMessageListItem>,
    private val onBlockLatest: (() -> Unit)?,
    private val isDegraded: Boolean,
    private val isLoading: Boolean,
    private val errorMessage: String?,
    private val onRetryLoad: () -> Unit,
    private val composerText: String,
    private val composerErrorMessage: String?,
    private val isSendingMessage: Boolean,
    private val composerMaxLength: Int,
    private val canSend: Boolean,
    private val onComposerTextChange: (String) -> Unit,
    private val onPickImages: () -> Unit,
    private val onSendClick: () -> Unit,
    private val listState: LazyListState,
    private val isLoadingMore: Boolean,
    private val timelineItems: List<MessageTimelineItem>,
    private val onRetryMessage: (ImMessageListItem) -> Unit,
    private val onRefreshImages: () -> Unit,
    private val onReportMessage: ((String) -> Unit)?,
    private val scope: CoroutineScope,
    private val lastTimelineIndex: Int,
    private val unseenMessageCount: androidx.compose.runtime.MutableIntState
) : @Composable () -> Unit {
    /**
     * Recomposition re-runs this body, re-evaluating each branch from the captured values.
     */
    @Composable
    override fun invoke() {
            // Children stack vertically from the top-left, and the list area claims leftover
            // height through weight, so later siblings sit at the bottom.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title falls back from peerDisplayName to businessLabel to a fixed string.
                // For example, a null display name with businessLabel "Order" gives both title and
                // subtitle "Order". contentDescription has no fixed fallback and may be null.
                // onBlock is null either when no callback was given or when no message passes the
                // check.
                com.talnovik.triptz.feature.message.MessageDetailHeader(
                    title = conversation.peerDisplayName ?: conversation.businessLabel ?: "聊天记录",
                    subtitle = conversation.businessLabel,
                    imageUrl = conversation.peerAvatar,
                    contentDescription = conversation.peerDisplayName ?: conversation.businessLabel,
                    onBack = onBack,
                    // Blocking is offered only when a message from the peer carries a sender id.
                    onBlock = onBlockLatest?.takeIf { messages.any { !it.isMine && !it.senderUserId.isNullOrBlank() } }
                )
                // The banner appears only while isDegraded is true and pushes later content down
                // rather than overlaying it. The test tag lets UI tests find it.
                if (isDegraded) Text(
                    text = "网络不稳定，正在自动重连…",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(com.talnovik.triptz.ui.theme.TriptzColors.brandGreenTint)
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .testTag("message-polling-degraded"),
                    style = MaterialTheme.typography.labelSmall,
                    color = com.talnovik.triptz.ui.theme.TriptzColors.textSecondary
                )
                // Loading takes priority over both error and content. The centred spinner fills
                // the rest of the column and the composer is not shown.
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = com.talnovik.triptz.ui.theme.TriptzColors.brandGreen)
                    }
                } else if (errorMessage != null && messages.isEmpty()) {
                    // The full-screen error appears only when there is nothing to show. If
                    // messages already exist, the same errorMessage is rendered inline as the
                    // first list item instead, so loaded history is never hidden.
                    MessageErrorState(
                        message = errorMessage,
                        onRetry = onRetryLoad,
                        testTag = "message-detail-retry"
                    )
                } else {
                    // The empty check uses messages, while the rows come from timelineItems. So a
                    // non-empty messages list with an empty timelineItems shows a list with no
                    // rows.
                    if (messages.isEmpty()) {
                        // weight(1f) takes the remaining height so the composer below stays at the
                        // bottom even with no messages.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            MessageEmptyState(
                                title = "暂无聊天记录",
                                description = "后续沟通会自动沉淀到这里，便于统一回看。",
                                icon = TriptzIconSource.Brand(TriptzBrandIcons.Chat)
                            )
                        }
                    } else {
                    // The Box layers the floating pill over the list, and weight(1f) keeps the
                    // composer below.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The externally owned listState is the same object the pill's coroutine
                        // receives, so its scroll action acts on this list.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                        ) {
                            // A fixed key keeps the inline error as a stable first item across
                            // recompositions.
                            errorMessage?.let { message ->
                                item(
                                    key = "detail-inline-error",
                                    content = { MessageCenterScreenMessageConversationDetailScreenClosure4x1x4x1x1x1(message, onRetryLoad)(this) }
                                )
                            }
                            // The history spinner is emitted after the inline error and before all
                            // timeline entries. It has its own key so it does not disturb the keys
                            // of the entries.
                            if (isLoadingMore) {
                                item(key = "history-loading") {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 10.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.padding(2.dp),
                                            strokeWidth = 2.dp,
                                            color = com.talnovik.triptz.ui.theme.TriptzColors.brandGreen
                                        )
                                    }
                                }
                            }
                            // There is one row per timelineItems entry, and the key and
                            // contentType objects are each built from timelineItems for a given
                            // index. Each row receives the index plus canSend, isSendingMessage
                            // and the retry, image-refresh and report callbacks.
                            items(
                                count = timelineItems.size,
                                key = MessageCenterScreenMessageConversationDetailScreenInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure4x11x10x7x6x2(
                                    MessageCenterScreenMessageConversationDetailScreenClosure4x1x4x1x1x2,
                                    timelineItems
                                ),
                                contentType = MessageCenterScreenMessageConversationDetailScreenInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure4x11x10x7x6x3(
                                    MessageCenterScreenMessageConversationDetailScreenInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure4x11x10x7x6x1,
                                    timelineItems
                                ),
                                itemContent = { index -> MessageCenterScreenMessageConversationDetailScreenInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure4x11x10x7x6x4(
                                    timelineItems,
                                    canSend,
                                    isSendingMessage,
                                    onRetryMessage,
                                    onRefreshImages,
                                    onReportMessage
                                )(this, index) }
                            )
                        }
                        // Reading intValue during composition subscribes this branch to the
                        // counter. The pill shows for a count of 3 and disappears once the counter
                        // is set back to 0.
                        if (unseenMessageCount.intValue > 0) {
                            // The click launches a coroutine in the caller's scope with listState,
                            // unseenMessageCount and lastTimelineIndex as captured at this
                            // composition. The 999.dp corner radius exceeds half the pill's
                            // height, giving fully rounded ends.
                            Surface(
                                onClick = {
                                    scope.launch(
                                        block = MessageCenterScreenMessageConversationDetailScreenClosure4x1x4x2x1x1(
                                            listState,
                                            lastTimelineIndex,
                                            unseenMessageCount
                                        )
                                    )
                                },
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = 12.dp)
                                    .testTag("message-new-messages"),
                                shape = RoundedCornerShape(999.dp),
                                color = Color.White,
                                shadowElevation = 4.dp,
                                content = { MessageCenterScreenMessageConversationDetailScreenClosure4x1x4x3(unseenMessageCount)() }
                            )
                        }
                    }
                    }
                    // The composer appears for both the empty state and the list, but not while
                    // loading or on the full-screen error. Its text, error and sending flags come
                    // straight from the captured values, and edits go back through
                    // onComposerTextChange.
                    MessageComposer(
                        text = composerText,
                        errorMessage = composerErrorMessage,
                        isSending = isSendingMessage,
                        maxLength = composerMaxLength,
                        canSend = canSend,
                        onTextChange = onComposerTextChange,
                        onPickImages = onPickImages,
                        onSendClick = onSendClick
                    )
                }
            }
    }
}
