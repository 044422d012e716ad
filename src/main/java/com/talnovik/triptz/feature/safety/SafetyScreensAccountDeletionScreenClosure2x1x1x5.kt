/*
 * Sends the account-deletion SMS code from a composable text button. The call runs in the given
 * scope, busyState is set for the length of the call, and either a confirmation or a failure text
 * is written into messageState.
 */
package com.talnovik.triptz.feature.safety

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SafetyScreensAccountDeletionScreenClosure2x1x1x5(
    private val repository: SafetyRepository?,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The button is disabled when there is no repository or while a send is running, so
        // repeated taps cannot start overlapping sends.
        val active = repository != null && !busyState.value
        // The lambda is remembered per repository and scope, so onClick stays the same across
        // recompositions. The states are read only when it runs, so they need no keys.
        val sendCode = remember(repository, scope) {
            {
                if (repository != null) {
                    scope.launch {
                        busyState.value = true
                        runCatching { repository.sendDeletionSmsCode() }
                            .onSuccess { messageState.value = "验证码已发送" }
                            .onFailure { messageState.value = it.toUserMessage("验证码发送失败") }
                        // This runs after either outcome because runCatching keeps the exception
                        // from leaving the coroutine.
                        busyState.value = false
                    }
                    Unit
                } else {
                    Unit
                }
            }
        }
        TextButton(onClick = sendCode, enabled = active) {
            Text("发送验证码")
        }
    }
}
