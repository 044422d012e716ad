/*
 * Submits the given consent revisions as a suspending block that a coroutine launcher can invoke,
 * sharing busy, accepted and error flags with the caller's Compose state. On success it marks
 * consent accepted before notifying the caller; otherwise it stores an error message.
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

internal class LegalConsentGateLegalConsentGateClosure4x1x6x1x1(
    private val busy: MutableState<Boolean>,
    private val repository: AppDocumentRepository,
    private val revisions: List<String>,
    private val onAccepted: () -> Unit,
    private val accepted: MutableState<Boolean>,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        // runCatching catches the repository's exception, so execution still reaches the busy
        // reset below.
        runCatching { repository.acceptConsents(revisions) }
            .onSuccess {
                accepted.value = true
                onAccepted()
            }
            .onFailure { throwable ->
                error.value = throwable.toUserMessage("\u534f\u8bae\u540c\u610f\u63d0\u4ea4\u5931\u8d25")
            }
        busy.value = false
    }
}
