/*
 * Uploads an image as the cover of one route location, following the same steps as the route-cover
 * flow but with kind "location". On success it hands a copy of targetLocation carrying the new
 * file id and URL to applyLocationUpdate and keeps the sheet open. locationCoverUploadingId holds
 * the id of the location being uploaded, so progress can be shown for that entry alone. The id is
 * reset to null after either outcome.
 */
package com.talnovik.triptz.feature.route

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUploadFilePayload
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

internal class RouteEditorScreenRouteEditorScreenLocationCoverLauncherClosure1x1x1(
    private val targetLocationId: String?,
    private val locationCoverUploadingId: MutableState<String?>,
    private val locationCoverMessage: MutableState<String?>,
    private val context: Context,
    private val selectedUri: Uri,
    private val repository: RouteRepository,
    private val targetId: String,
    private val targetLocation: TravelRouteEditorLocation,
    private val editor: MutableState<TravelRouteEditor?>,
    private val groups: MutableState<List<TravelRouteEditorGroup>>,
    private val routeSnapshot: MutableState<RoutePreview>,
    private val isDirty: MutableState<Boolean>,
    private val editingLocationId: MutableState<String?>,
    private val locations: MutableState<List<TravelRouteEditorLocation>>,
    private val route: RoutePreview,
    private val highlightTags: MutableState<List<String>>,
    private val infoTags: MutableState<List<String>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If targetLocationId is null, no location is marked as uploading while the request runs.
        locationCoverUploadingId.value = targetLocationId
        locationCoverMessage.value = null
        runCatching {
            val photo = context.toUploadFilePayload(
                selectedUri,
                "route-location-${System.currentTimeMillis()}.jpg",
                "image/jpeg",
                true,
            )
            // kind separates this upload from a route cover, although both use the same repository
            // call and targetId.
            repository.uploadMyTravelRouteCoverFile(
                id = targetId,
                kind = "location",
                fileName = photo.fileName,
                mimeType = photo.mimeType,
                bytes = photo.bytes,
            )
        }.onSuccess { media ->
            applyLocationUpdate(
                editor = editor,
                groups = groups,
                routeSnapshot = routeSnapshot,
                isDirty = isDirty,
                editingLocationId = editingLocationId,
                locationCoverMessage = locationCoverMessage,
                locations = locations,
                route = route,
                highlightTags = highlightTags,
                infoTags = infoTags,
                location = targetLocation.copy(
                    coverFileId = media.fileId,
                    coverUrl = media.url,
                ),
                closeSheet = false,
            )
            // applyLocationUpdate also receives locationCoverMessage, so this assignment comes
            // after it and replaces whatever message that call left there.
            locationCoverMessage.value = "地点图片已更新，保存后生效"
        }.onFailure { error ->
            locationCoverMessage.value = error.toUserMessage("地点图片上传失败")
        }
        // Cleared after both success and failure, so the progress marker never stays on a location
        // once the attempt ends.
        locationCoverUploadingId.value = null
    }
}
