/*
 * Renders the confirm button of the block-user dialog as a callable object that holds every piece
 * of message-center state it needs to touch. A click launches a coroutine on the supplied scope
 * that marks the block as in progress, then calls the safety repository to block the given user.
 * On success it clears the pending block target and passes all the detail-view state holders to
 * resetDetail. A failure becomes a user-facing error in the shared block-error state, and the
 * in-progress flag controls both whether the button is enabled and which label it shows.
 */
package com.talnovik.triptz.feature.message

import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.im.ImConversationListItem
import com.talnovik.triptz.feature.im.ImMessageListItem
import com.talnovik.triptz.feature.safety.SafetyRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirm button of the block-user dialog: blocks the peer and resets the open detail view. */
internal class MessageCenterScreenMessageCenterScreenClosure30x2(
    private val safetyRepository: SafetyRepository?,
    private val scope: CoroutineScope,
    private val userId: String,
    private val composerTextState: MutableState<String>,
    private val composerErrorMessageState: MutableState<String?>,
    private val isSendingMessageState: MutableState<Boolean>,
    private val hasMoreMessagesState: MutableState<Boolean>,
    private val isLoadingMoreMessagesState: MutableState<Boolean>,
    private val pollingDegradedState: MutableState<Boolean>,
    private val pendingImageSendsState: MutableState<Map<String, PendingImageSend>>,
    private val selectedImageUrisState: MutableState<List<Uri>>,
    private val isBlockingUserState: MutableState<Boolean>,
    private val blockErrorMessageState: MutableState<String?>,
    private val blockUserIdState: MutableState<String?>,
    private val activeConversationState: MutableState<ImConversationListItem?>,
    private val activeNotificationState: MutableState<MessageNotificationItem?>,
    private val detailErrorState: MutableState<String?>,
    private val conversationMessagesState: MutableState<List<ImMessageListItem>>,
    private val refreshNonceState: MutableState<Int>,
) {
    /**
     * These delegates read and write the shared MutableState holders, so writes here reach every
     * other composable that uses the same state, and reads inside invoke cause recomposition when
     * the value changes.
     */
    private var isBlockingUser by isBlockingUserState
    private var blockErrorMessage by blockErrorMessageState
    private var blockUserId by blockUserIdState

    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                safetyRepository?.let {
                    // A null repository makes the click do nothing, and the enabled check below
                    // also disables the button in that case.
                    scope.launch {
                        isBlockingUser = true
                        // Clears any earlier failure so a retry does not show a stale error while
                        // it runs.
                        blockErrorMessage = null
                        try {
                            it.blockUser(userId, reasonCode = "im")
                            // This line runs only if blockUser returns without throwing, so after
                            // a failure the pending target stays set for a retry.
                            blockUserId = null
                            resetDetail(
                                activeConversation = activeConversationState,
                                activeNotification = activeNotificationState,
                                detailError = detailErrorState,
                                conversationMessages = conversationMessagesState,
                                composerText = composerTextState,
                                composerErrorMessage = composerErrorMessageState,
                                blockUserId = blockUserIdState,
                                blockErrorMessage = blockErrorMessageState,
                                isBlockingUser = isBlockingUserState,
                                isSendingMessage = isSendingMessageState,
                                hasMoreMessages = hasMoreMessagesState,
                                isLoadingMoreMessages = isLoadingMoreMessagesState,
                                pollingDegraded = pollingDegradedState,
                                pendingImageSends = pendingImageSendsState,
                                selectedImageUris = selectedImageUrisState,
                                refreshNonce = refreshNonceState,
                            )
                        } catch (error: CancellationException) {
                            // Rethrown before the generic catch so that coroutine cancellation
                            // propagates instead of being reported as a block failure.
                            throw error
                        } catch (error: Throwable) {
                            blockErrorMessage = error.toUserMessage("拉黑失败，请稍后重试")
                        } finally {
                            // Runs on success, failure and cancellation alike, so the button is
                            // enabled again however the attempt ends.
                            isBlockingUser = false
                        }
                    }
                }
            },
            enabled = safetyRepository != null && !isBlockingUser,
        ) {
            Text(if (isBlockingUser) "处理中" else "确认拉黑")
        }
    }
}
