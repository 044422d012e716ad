/*
 * Builds the composable for one notification row in a lazy list and gives it a click handler that
 * marks the tapped notification as active and, if it is unread, starts the mark-read flow. With no
 * repository, fixture mode commits the change locally and any other mode shows an error. With a
 * repository, the current session owner is captured and checked, then a coroutine has the
 * coordinator run the server update under that snapshot. The result decides whether local state is
 * committed, the error is set or cleared, and refreshNonce is incremented.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talnovik.triptz.feature.message.NotificationReadMutationResult.Committed
import com.talnovik.triptz.feature.message.NotificationReadMutationResult.Failed
import com.talnovik.triptz.feature.message.NotificationReadMutationResult.SessionChanged
import com.talnovik.triptz.feature.message.NotificationReadMutationResult.Superseded
import com.talnovik.triptz.feature.message.NotificationReadTarget.Single
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One notification row. A tap opens the notification; an unread one is marked read through the
 * coordinator, and the local state changes only once the server has accepted it.
 */
internal class MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x15x14x3(
    private val items: List<MessageNotificationItem>,
    private val messageRepository: MessageRepository?,
    private val useMessageFixtures: Boolean,
    private val notifications: MutableState<List<MessageNotificationItem>>,
    private val summary: MutableState<MessageCenterSummary?>,
    private val authenticatedSession: AuthenticatedSessionAccess,
    private val coroutineScope: CoroutineScope,
    private val coordinator: NotificationReadMutationCoordinator,
    private val activeNotification: MutableState<MessageNotificationItem?>,
    private val notificationErrorMessage: MutableState<String?>,
    private val refreshNonce: MutableState<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is outside items.
        val notification = items[index]
        val isFirst = index == 0
        // Reading notifications.value here makes this row recompose whenever the list state is
        // replaced.
        val isLast = index == notifications.value.lastIndex
        // activeNotification, notificationErrorMessage and refreshNonce are left out of the keys.
        // They are state holders that are only read or written when the handler runs, so
        // changing their contents does not need a new handler.
        val onClick = remember(notification, messageRepository, useMessageFixtures, notifications, summary, authenticatedSession, coroutineScope, coordinator) {
            // Captured values are read when the tap happens, not when the row is composed.
            fun() {
            activeNotification.value = notification
            // A notification that is already read still becomes the active one but skips every
            // mutation.
            if (!notification.isUnread) {
                return
            }
            // The local copy pins the non-null repository that the coroutine below will use.
            val currentRepository = messageRepository
            if (currentRepository == null) {
                // Fixture mode marks the notification read locally without a backend.
                if (useMessageFixtures) {
                    commitNotificationRead(notifications, activeNotification, summary, Single(notification.id))
                } else {
                    // Without fixtures or a repository, the notification stays unread, so a later
                    // tap runs this check again.
                    notificationErrorMessage.value = "\u6d88\u606f\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                }
            } else {
                // The owner snapshot is taken before the launch, so the coordinator can tell
                // whether the session changed while the request was running.
                val snapshot = authenticatedSession.owner
                if (snapshot == null || !authenticatedSession.isCurrent(snapshot)) {
                    notificationErrorMessage.value = "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6d88\u606f\u4e2d\u5fc3"
                } else {
                    // The work runs in the caller's scope, so it continues after the click but
                    // stops if that scope is cancelled.
                    coroutineScope.launch {
                        val result = coordinator.execute(
                            snapshot,
                            Single(notification.id),
                            MessageCenterScreenMessageCenterScreenClosure34x1x5x3x1x3x1x1x1x1(currentRepository, notification)
                        )
                        when (result) {
                            is Committed -> {
                                commitNotificationRead(notifications, activeNotification, summary, Single(notification.id))
                                notificationErrorMessage.value = null
                                // Incrementing refreshNonce, for example from 3 to 4, gives
                                // readers of this state a new value to react to.
                                val state = refreshNonce
                                state.value = state.value + 1
                            }
                            SessionChanged -> {
                                notificationErrorMessage.value = "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6d88\u606f\u4e2d\u5fc3"
                            }
                            // Superseded results leave both the list and the error message as they
                            // are.
                            Superseded -> {}
                            Failed -> {
                                // On failure the notification stays unread locally, so tapping it
                                // again retries the update.
                                notificationErrorMessage.value = "\u672a\u80fd\u66f4\u65b0\u5df2\u8bfb\u72b6\u6001\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                            }
                        }
                    }
                }
            }
            }
        }
        MessageNotificationListRow(notification, isFirst, isLast, onClick)
    }
}
