/*
 * Draws the confirm button for blocking a guide. Tapping it launches a coroutine on the given
 * scope that asks SafetyRepository to block the guide's user. On success it hides the confirmation
 * and calls onBack, and on failure it writes a user message into feedbackMessageState.
 * isBlockingState drives both the enabled flag and the label, so the button refuses further taps
 * while a request is running.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.safety.SafetyRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GuidePublicScreensGuidePublicDetailScreenClosure5x1x12(
    private val safetyRepository: SafetyRepository?,
    private val displayGuide: GuidePreview,
    private val scope: CoroutineScope,
    private val isBlockingState: MutableState<Boolean>,
    private val showsBlockConfirmationState: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val feedbackMessageState: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = {
                val targetUserId = displayGuide.userId
                if (targetUserId != null && safetyRepository != null) {
                    scope.launch {
                        isBlockingState.value = true
                        // runCatching turns an exception thrown by blockUser into a failure
                        // result, so the reset at the end is still reached on both paths.
                        runCatching {
                            safetyRepository.blockUser(targetUserId, "guide")
                        }
                            .onSuccess {
                                showsBlockConfirmationState.value = false
                                onBack()
                            }
                            .onFailure { error ->
                                feedbackMessageState.value = error.toUserMessage("拉黑失败")
                            }
                        // This runs after either outcome and enables the button again.
                        isBlockingState.value = false
                    }
                }
            },
            enabled = !isBlockingState.value && safetyRepository != null,
        ) {
            // The label switches to the in-progress text for as long as isBlockingState is true.
            Text(if (isBlockingState.value) "处理中" else "确认拉黑")
        }
    }
}
