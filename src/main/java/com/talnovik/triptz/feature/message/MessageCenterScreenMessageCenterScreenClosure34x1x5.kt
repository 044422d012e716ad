/*
 * Renders the message center body inside a box by choosing exactly one of four views, checked in
 * order: a standalone error with retry, a blocking full-page state, the conversation list, or the
 * notification list. The plain values are read once per composition. The MutableState fields are
 * shared with the caller and with the per-row renderers, which can write to them. Every retry path
 * here increments refreshNonceState. The search-empty action instead resets searchKeywordState to
 * an empty keyword.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.feature.im.ImConversationListItem
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision
import com.talnovik.triptz.ui.brand.TriptzPageStateLayout
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable function type taking a BoxScope, so an instance can be passed wherever
 * such a content lambda is expected; all branch decisions are made from the constructor values.
 */
internal class MessageCenterScreenMessageCenterScreenClosure34x1x5(
    private val selectedErrorMessage: String?,
    private val selectedItemsAreEmpty: Boolean,
    private val selectedLoadFailure: AppLoadFailure?,
    private val pageDecision: TriptzPageStateDecision,
    private val searchKeywordState: MutableState<String>,
    private val selectedTab: MessageCenterTab,
    private val selectedInlineErrorMessage: String?,
    private val visibleConversations: List<ImConversationListItem>,
    private val summaryState: MutableState<MessageCenterSummary?>,
    private val conversationsState: MutableState<List<ImConversationListItem>>,
    private val notificationsState: MutableState<List<MessageNotificationItem>>,
    private val messageRepository: MessageRepository?,
    private val useMessageFixtures: Boolean,
    private val authenticatedSession: AuthenticatedSessionAccess,
    private val scope: CoroutineScope,
    private val notificationMutationCoordinator: NotificationReadMutationCoordinator,
    private val refreshNonceState: MutableState<Int>,
    private val activeConversationState: MutableState<ImConversationListItem?>,
    private val activeNotificationState: MutableState<MessageNotificationItem?>,
    private val notificationErrorMessageState: MutableState<String?>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // Checked before pageDecision, so this error view wins even over a Blocking decision. It
        // needs all three conditions: for example, message "x", no items and a null load failure
        // shows it, while a non-null failure falls through to the later branches.
        if (selectedErrorMessage != null && selectedItemsAreEmpty && selectedLoadFailure == null) {
            // Retry only bumps the shared counter, for example from 3 to 4; this view does not
            // reload anything itself.
            MessageErrorState(
                message = selectedErrorMessage,
                onRetry = { refreshNonceState.value += 1 },
                testTag = "message-center-error-retry",
            )
        } else if (pageDecision is TriptzPageStateDecision.Blocking) {
            // The "message" variant is passed only for SearchEmpty; every other kind resolves with
            // a null variant.
            TriptzPageState(
                presentation = TriptzStatePresentationResolver.resolve(
                    kind = pageDecision.kind,
                    variant = "message".takeIf { pageDecision.kind == TriptzStateKind.SearchEmpty },
                ),
                layout = TriptzPageStateLayout.Full,
                action = when (pageDecision.kind) {
                    // The three failure kinds share one reload action that increments the nonce.
                    // SearchEmpty gets a clear-search action instead, and every other kind, such
                    // as Loading or MessageEmpty, gets no action.
                    TriptzStateKind.NetworkOffline,
                    TriptzStateKind.LoadFailed,
                    TriptzStateKind.Maintenance -> TriptzPageStateAction("重新加载") { refreshNonceState.value += 1 }
                    TriptzStateKind.SearchEmpty -> TriptzPageStateAction("清空搜索") { searchKeywordState.value = "" }
                    else -> null
                },
                actionTag = when (pageDecision.kind) {
                    // Mirrors the action branches so the tag is null exactly when the action is
                    // null. The retry tag is the same string used by the standalone error state
                    // above, so either path answers to one retry tag.
                    TriptzStateKind.NetworkOffline,
                    TriptzStateKind.LoadFailed,
                    TriptzStateKind.Maintenance -> "message-center-error-retry"
                    TriptzStateKind.SearchEmpty -> "message-center-clear-search"
                    else -> null
                },
                testTag = when (pageDecision.kind) {
                    // Only these four kinds get their own tag; every other kind, including
                    // NetworkOffline, LoadFailed and Maintenance, falls through to the load-error
                    // tag.
                    TriptzStateKind.Loading -> "message-center-loading"
                    TriptzStateKind.SearchEmpty -> "message-center-search-empty"
                    TriptzStateKind.MessageEmpty -> "message-center-conversation-empty"
                    TriptzStateKind.NotificationEmpty -> "message-center-notification-empty"
                    else -> "message-center-load-error"
                },
            )
        } else if (selectedTab == MessageCenterTab.Conversations) {
            // Reached only when neither the standalone error nor a Blocking decision applies. It
            // lists visibleConversations as passed in, not conversationsState, which is only
            // handed on to the row renderer.
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("message-conversation-list"),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // The inline error row sits above the items under a fixed key that differs from
                // the notification list's key, so the two lists never share it.
                if (selectedInlineErrorMessage != null) {
                    item(
                        key = "conversation-inline-error",
                        content = { MessageCenterScreenMessageCenterScreenClosure34x1x5x2x1x1(
                            selectedInlineErrorMessage,
                            refreshNonceState,
                        )(this) },
                    )
                }
                // Conversations are keyed by their id so list state survives reordering.
                val conversationKey: (Int, Any?) -> Any = { _, item -> (item as ImConversationListItem).id }
                // The count, key and contentType all read visibleConversations, and the key casts
                // each item to ImConversationListItem to take its id. Ids must be unique within
                // the list, because LazyColumn rejects duplicate keys. The row renderer receives
                // the list twice, plus the summary, conversations and active-conversation states
                // it may write.
                items(
                    count = visibleConversations.size,
                    key = MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x10x9x1(
                        conversationKey,
                        visibleConversations,
                    ),
                    contentType = MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x10x9x2(
                        visibleConversations,
                    ),
                    itemContent = { index -> MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x10x9x3(
                        visibleConversations,
                        visibleConversations,
                        summaryState,
                        conversationsState,
                        activeConversationState,
                    )(this, index) },
                )
            }
        } else {
            // Any tab other than Conversations lands here.
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("message-notification-list"),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // Same inline error row as the conversation list, under its own fixed key.
                if (selectedInlineErrorMessage != null) {
                    item(
                        key = "notification-inline-error",
                        content = { MessageCenterScreenMessageCenterScreenClosure34x1x5x3x1x1(
                            selectedInlineErrorMessage,
                            refreshNonceState,
                        )(this) },
                    )
                }
                // Reading the state once gives count, key, contentType and rows the same list
                // instance within this pass, so indexes line up even if the state is replaced
                // later.
                val currentNotifications = notificationsState.value
                // Unlike conversations, there is no pre-filtered list here, so notifications come
                // straight from the state; their ids must also be unique keys.
                val notificationKey: (Int, Any?) -> Any = { _, item -> (item as MessageNotificationItem).id }
                // Each row gets the nullable repository, the fixture flag, the session, scope and
                // mutation coordinator, along with the notification, summary, active-item, error
                // and nonce states. Through these, a row can issue and record read changes without
                // going back through this class.
                items(
                    count = currentNotifications.size,
                    key = MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x15x14x1(
                        notificationKey,
                        currentNotifications,
                    ),
                    contentType = MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x15x14x2(
                        currentNotifications,
                    ),
                    itemContent = { index -> MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x15x14x3(
                        currentNotifications,
                        messageRepository,
                        useMessageFixtures,
                        notificationsState,
                        summaryState,
                        authenticatedSession,
                        scope,
                        notificationMutationCoordinator,
                        activeNotificationState,
                        notificationErrorMessageState,
                        refreshNonceState,
                    )(this, index) },
                )
            }
        }
    }
}
