/*
 * Starts one async upload per selected image in the caller's scope and awaits them all, so results
 * come back in selection order. Each finished upload is stored in uploadedImageMap by uri, so a
 * later call reuses it instead of uploading again.
 */
package com.talnovik.triptz.feature.content

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUploadFilePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Uploads the selected images concurrently, reusing results already uploaded for the same uri.
internal class ContentCreateScreenContentCreateScreenSubmitContentUploadedImagesClosure1x1x1(
    private val selectedImages: MutableState<List<Uri>>,
    private val context: Context,
    private val uploadedImageMap: MutableState<Map<Uri, CmsContentAssetUploadResult>>,
    private val repository: ContentRepository,
) : suspend (CoroutineScope) -> List<CmsContentAssetUploadResult> {
    override suspend fun invoke(scope: CoroutineScope): List<CmsContentAssetUploadResult> {
        // mapIndexed keeps each image's position, which picks its remark and numbers any upload
        // error.
        return selectedImages.value.mapIndexed { index, uri ->
            scope.async {
                // A uri already in the map returns its earlier result without a new upload.
                uploadedImageMap.value[uri]?.let { return@async it }
                val payload = context.toUploadFilePayload(
                    contentUri = uri,
                    fileName = "content-image-${System.currentTimeMillis()}.jpg",
                    mimeType = "image/jpeg",
                    true,
                )
                val uploaded = try {
                    repository.uploadMyCmsContentImage(
                        fileName = payload.fileName,
                        mimeType = payload.mimeType,
                        bytes = payload.bytes,
                        remark = if (index == 0) "UGC 内容封面" else "UGC 内容图片",
                    )
                } catch (error: Throwable) {
                    // The position is reported 1-based: index 0 becomes image 1 and index 2
                    // becomes image 3.
                    throw ContentImageUploadException(
                        imageIndex = index + 1,
                        cause = error,
                    )
                }
                // The map is written only after an upload succeeds, so a failed image is uploaded
                // again on the next call.
                uploadedImageMap.value = uploadedImageMap.value + (uri to uploaded)
                uploaded
            }
        }.awaitAll()
    }
}
