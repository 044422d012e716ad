/*
 * Runs as a suspend block that turns the picked image URI into an upload payload and writes the
 * outcome into Compose state shared with the screen. Success stores the payload, sets a non-error
 * cover message and clears the general error. Failure changes only the general error, leaving any
 * earlier payload and cover message as they were.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

// Reads the picked cover image and updates the screen state with the result or an error message.
internal class TripCreateEditScreenTripCreateEditScreenCoverPickerLauncherClosure1x1x1(
    private val context: Context,
    private val uri: Uri,
    private val pendingCover: MutableState<TripCoverUploadPayload?>,
    private val coverUploadMessage: MutableState<String?>,
    private val coverUploadMessageIsError: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception thrown while reading the URI lands in onFailure instead of propagating out
        // of the coroutine.
        runCatching { context.toTripCoverUploadPayload(uri) }
            .onSuccess { payload ->
                pendingCover.value = payload
                coverUploadMessage.value = "封面已选择，保存成功后会更新到行程。"
                coverUploadMessageIsError.value = false
                errorMessage.value = null
            }
            .onFailure { error ->
                errorMessage.value = error.toUserMessage("读取封面失败")
            }
    }
}
