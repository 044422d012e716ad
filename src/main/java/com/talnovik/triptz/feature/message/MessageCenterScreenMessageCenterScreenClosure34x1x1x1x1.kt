/*
 * Runs in a coroutine scope to mark every notification read: it passes the owner, the All target
 * and a repository-backed closure to the coordinator, then maps the result onto shared Compose
 * state. Only a Committed result changes the notification list, active notification, summary and
 * refresh nonce. Failed and SessionChanged each set a different error message, and Superseded
 * changes nothing.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.auth.AuthSessionOwner
import kotlinx.coroutines.CoroutineScope

/**
 * Marks every notification as read through the coordinator and updates the local
 * notification state according to the mutation result.
 */
internal class MessageCenterScreenMessageCenterScreenClosure34x1x1x1x1(
    private val notificationMutationCoordinator: NotificationReadMutationCoordinator,
    private val owner: AuthSessionOwner,
    private val repository: MessageRepository,
    private val notificationsState: MutableState<List<MessageNotificationItem>>,
    private val activeNotificationState: MutableState<MessageNotificationItem?>,
    private val summaryState: MutableState<MessageCenterSummary?>,
    private val notificationErrorMessageState: MutableState<String?>,
    private val refreshNonceState: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; the coordinator call does all the asynchronous work.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (
            notificationMutationCoordinator.execute(
                owner,
                NotificationReadTarget.All,
                MessageCenterScreenMessageCenterScreenClosure34x1x1x1x1x1(repository)
            )
        ) {
            is NotificationReadMutationResult.Committed -> {
                commitNotificationRead(
                    notificationsState,
                    activeNotificationState,
                    summaryState,
                    NotificationReadTarget.All
                )
                // Clearing the error after the local commit removes any message left by an earlier
                // failed or session-changed attempt.
                notificationErrorMessageState.value = null
                // The increment gives refreshNonceState a new value that code observing it can
                // react to.
                refreshNonceState.value++
            }
            NotificationReadMutationResult.Failed -> {
                notificationErrorMessageState.value = "未能全部标记为已读，请稍后重试"
            }
            NotificationReadMutationResult.SessionChanged -> {
                notificationErrorMessageState.value = "登录状态已变化，请重新打开消息中心"
            }
            // No state is written here, so lists, summary and any earlier error message stay as
            // they were.
            NotificationReadMutationResult.Superseded -> Unit
        }
    }
}
