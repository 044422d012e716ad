/*
 * Uploads the image at selectedUri as the route cover when invoked as a suspend lambda. On success
 * it writes the returned file id and URL into a copy of editorSnapshot and publishes that copy to
 * editor. It then rebuilds routeSnapshot through refreshRouteSnapshot and marks the edit as
 * unsaved. isCoverUploading and coverMessage surround the work so the UI can show progress and
 * then the result.
 */
package com.talnovik.triptz.feature.route

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUploadFilePayload
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

internal class RouteEditorScreenRouteEditorScreenCoverLauncherClosure1x1x1(
    private val isCoverUploading: MutableState<Boolean>,
    private val coverMessage: MutableState<String?>,
    private val context: Context,
    private val selectedUri: Uri,
    private val repository: RouteRepository,
    private val targetId: String,
    private val editorSnapshot: TravelRouteEditor,
    private val editor: MutableState<TravelRouteEditor?>,
    private val locations: MutableState<List<TravelRouteEditorLocation>>,
    private val route: RoutePreview,
    private val highlightTags: MutableState<List<String>>,
    private val infoTags: MutableState<List<String>>,
    private val routeSnapshot: MutableState<RoutePreview>,
    private val isDirty: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the upload starts and cleared at the end, after either outcome, because
        // runCatching turns upload errors into the onFailure branch instead of throwing them.
        isCoverUploading.value = true
        coverMessage.value = null
        runCatching {
            val photo = context.toUploadFilePayload(
                selectedUri,
                "route-cover-${System.currentTimeMillis()}.jpg",
                "image/jpeg",
                true,
            )
            repository.uploadMyTravelRouteCoverFile(
                id = targetId,
                kind = "route",
                fileName = photo.fileName,
                mimeType = photo.mimeType,
                bytes = photo.bytes,
            )
        }.onSuccess { media ->
            val next = editorSnapshot.copy(
                route = editorSnapshot.route.copy(
                    coverFileId = media.fileId,
                    coverUrl = media.url,
                ),
            )
            // The new editor is derived from editorSnapshot as captured when this closure was
            // built, not from the current editor.value.
            editor.value = next
            // Gets the new editor and the current locations so the preview shows the new cover
            // together with the existing stops.
            refreshRouteSnapshot(route, highlightTags, infoTags, routeSnapshot, next, locations.value)
            coverMessage.value = "封面已更新，保存后生效"
            // The upload only changes local state; the flag records that a save is still needed.
            isDirty.value = true
        }.onFailure { error ->
            coverMessage.value = error.toUserMessage("封面上传失败")
        }
        isCoverUploading.value = false
    }
}
