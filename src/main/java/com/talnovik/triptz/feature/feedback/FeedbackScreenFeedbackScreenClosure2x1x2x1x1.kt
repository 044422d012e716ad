/*
 * Submits the current feedback form as a suspend block given a coroutine scope, building a request
 * from the form and device details and sending it through the repository. The outcome is written
 * back into shared Compose state: on success a confirmation message is shown, submitted is set and
 * the form is cleared; if building or sending throws, an error message is shown and submitted is
 * cleared.
 */
package com.talnovik.triptz.feature.feedback

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FeedbackScreenFeedbackScreenClosure2x1x2x1x1(
    private val activeRepository: FeedbackRepository,
    private val appVersion: String?,
    private val deviceModel: String?,
    private val osVersion: String?,
    private val clientTraceId: String?,
    private val formState: MutableState<FeedbackFormState>,
    private val message: MutableState<String?>,
    private val submitted: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            val request = buildSubmitFeedbackRequest(
                formState.value,
                appVersion,
                deviceModel,
                osVersion,
                clientTraceId,
            )
            activeRepository.submit(request)
        }.onSuccess { result ->
            message.value = "已收到反馈，谢谢你的帮助"
            submitted.value = true
            // Reset the form to its empty defaults after a successful submit
            formState.value = FeedbackFormState()
        }.onFailure {
            message.value = "反馈提交失败，请稍后重试"
            submitted.value = false
        }
        // This runs after either branch, so the in-progress flag is cleared whether the submit
        // succeeded or threw.
        isSubmitting.value = false
    }
}
