/*
 * Submits the final account-deletion request from a composable button. It sends the current
 * codeState and clientTraceId, then stores the result and shows a toast, or writes an error
 * message. Either way it closes the final confirmation. busyState disables the button and changes
 * its label while the request runs.
 */
package com.talnovik.triptz.feature.safety

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SafetyScreensAccountDeletionScreenClosure4(
    private val repository: SafetyRepository?,
    private val scope: CoroutineScope,
    private val clientTraceId: String,
    private val context: Context,
    private val busyState: MutableState<Boolean>,
    private val codeState: MutableState<String>,
    private val deletionResultState: MutableState<AccountDeletionRequestResult?>,
    private val showFinalConfirmationState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Unlike the send-code button, a null repository does not disable this button. A tap then
        // does nothing, because the lambda checks for the repository itself.
        val enabled = !busyState.value
        // codeState is read inside the coroutine, so the code current at tap time is sent even
        // though it is not a remember key.
        val submitDeletion = remember(repository, scope, clientTraceId, context) {
            {
                if (repository != null) {
                    scope.launch {
                        busyState.value = true
                        runCatching { repository.createDeletionRequest(codeState.value, clientTraceId) }
                            .onSuccess {
                                deletionResultState.value = it
                                Toast.makeText(context, "注销申请已受理，请保存申请编号", Toast.LENGTH_LONG).show()
                                // Both branches hide the final confirmation, so it closes whether
                                // the request succeeded or failed.
                                showFinalConfirmationState.value = false
                            }
                            .onFailure {
                                messageState.value = it.toUserMessage("注销申请提交失败")
                                showFinalConfirmationState.value = false
                            }
                        // busyState is cleared after both branches, which turns the label back and
                        // re-enables the button.
                        busyState.value = false
                    }
                    Unit
                } else {
                    Unit
                }
            }
        }
        Button(onClick = submitDeletion, enabled = enabled) {
            Text(if (busyState.value) "提交中" else "永久删除")
        }
    }
}
