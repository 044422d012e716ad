package com.talnovik.triptz.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talnovik.triptz.feature.message.NotificationReadMutationResult.Committed
import com.talnovik.triptz.feature.message.NotificationReadMutationResult.Failed
import com.talnovik.triptz.feature.message.NotificationReadMutationResult.SessionChanged
import com.talnovik.triptz.feature.message.NotificationReadMutationResult.Superseded
import com.talnovik.triptz.feature.message.NotificationReadTarget.Single
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x15x14x3(
    private val items: List<MessageNotificationItem>,
    private val messageRepository: MessageRepository?,
    private val useMessageFixtures: Boolean,
    private val notifications: MutableState<List<MessageNotificationItem>>,
    private val summary: MutableState<MessageCenterSummary>,
    private val authenticatedSession: AuthenticatedSessionAccess,
    private val coroutineScope: CoroutineScope,
    private val coordinator: NotificationReadMutationCoordinator,
    private val activeNotification: MutableState<MessageNotificationItem?>,
    private val notificationErrorMessage: MutableState<String?>,
    private val refreshNonce: MutableState<Int>
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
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
        val notification = items[index]
        composer.startReplaceGroup(2004033852)
        sourceInformation(composer, "C*1408@64588L2848,1404@64312L3159:MessageCenterScreen.kt#rdwa5g")
        val isFirst = index == 0
        // The last-row flag reads the current notifications value. A shorter list after a
        // mark-read can move the last-row marker.
        val isLast = index == notifications.value.lastIndex
        composer.startReplaceGroup(2004317424)
        sourceInformation(composer, "CC(remember):MessageCenterScreen.kt#9igjgp")
        // activeNotification, notificationErrorMessage and refreshNonce are left out of this
        // check. They are state holders that are only read or written when the handler runs, so
        // changing their contents does not need a new handler.
        val invalid = composer.changed(notification) or
            composer.changedInstance(messageRepository) or
            composer
                .changed(useMessageFixtures) or
            composer.changed(notifications) or
            composer
                .changed(summary) or
            composer.changed(authenticatedSession) or
            composer
                .changedInstance(coroutineScope) or
            composer
                .changedInstance(coordinator)
        val value = composer.rememberedValue()
        val onClick = if (invalid || value == Composer.Companion.Empty) {
            (fun () {
                // The row is selected even when it is already read. Only unread rows go on to the
                // read-marking steps below.
                activeNotification.value = notification
                if (!notification.isUnread) {
                    return
                }
                val currentRepository = messageRepository
                // With no repository, fixture mode commits the read locally. Otherwise an error
                // message is shown and nothing changes.
                if (currentRepository == null) {
                    // Fixture mode marks the notification read locally without a backend.
                    if (useMessageFixtures) {
                        commitNotificationRead(notifications, activeNotification, summary, Single(notification.id))
                    } else {
                        notificationErrorMessage.value = "\u6d88\u606f\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                    }
                } else {
                    // The session owner is captured once, before launching. The coordinator gets
                    // this snapshot, so a session switch during the request can be reported as
                    // SessionChanged instead of being applied to the new owner.
                    val snapshot = authenticatedSession.owner
                    if (snapshot == null || !authenticatedSession.isCurrent(snapshot)) {
                        notificationErrorMessage.value = "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6d88\u606f\u4e2d\u5fc3"
                    } else {
                        // The launched coroutine runs after the click returns. Local state changes
                        // only once the coordinator has a result; it is never changed up front.
                        coroutineScope.launch {
                            val result = coordinator.execute(
                                snapshot,
                                Single(notification.id),
                                MessageCenterScreenMessageCenterScreenClosure34x1x5x3x1x3x1x1x1x1(currentRepository, notification)
                            )
                            when (result) {
                                is Committed -> {
                                    // The local read state is updated only after a confirmed
                                    // commit, so Failed and SessionChanged leave the row unread.
                                    commitNotificationRead(notifications, activeNotification, summary, Single(notification.id))
                                    notificationErrorMessage.value = null
                                    // Incrementing the nonce signals a refresh to whatever
                                    // observes it. For example, 3 becomes 4 after each committed
                                    // read.
                                    val state = refreshNonce
                                    state.value = state.value + 1
                                }
                                SessionChanged -> {
                                    notificationErrorMessage.value = "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6d88\u606f\u4e2d\u5fc3"
                                }
                                // A superseded request leaves the state and the error message
                                // unchanged, because a later request for the same target owns the
                                // outcome.
                                Superseded -> {}
                                Failed -> {
                                    notificationErrorMessage.value = "\u672a\u80fd\u66f4\u65b0\u5df2\u8bfb\u72b6\u6001\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                                }
                            }
                        }
                    }
                }
            }).also { composer.updateRememberedValue(it) }
        } else {
            value as () -> Unit
        }
        composer.endReplaceGroup()
        // The trailing 0 passes no stability hints, so the row compares all of its own arguments.
        MessageNotificationListRow(
            notification,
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
