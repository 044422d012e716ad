package com.talnovik.triptz.core.network

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadFilePayload(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)

/**
 * Reads a picked file for a multipart upload. A given [fileName] or [mimeType] wins over what the
 * content resolver reports; [requireImage] rejects a file whose type is not an image.
 */
suspend fun Context.toUploadFilePayload(
    contentUri: Uri,
    fileName: String? = null,
    mimeType: String? = null,
    requireImage: Boolean = false,
    fallbackName: String = "upload",
    maxBytes: Long? = null,
): UploadFilePayload = withContext(Dispatchers.IO) {
    val resolvedType = mimeType ?: contentResolver.getType(contentUri) ?: "application/octet-stream"
    require(!requireImage || resolvedType.startsWith("image/")) { "请选择图片文件" }
    // With a size limit, reading stops once it is passed, so an oversized file is never held whole.
    val bytes = contentResolver.openInputStream(contentUri)?.use { input ->
        if (maxBytes == null) return@use input.readBytes()
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (output.size() <= maxBytes) {
            val count = input.read(buffer).takeIf { it >= 0 } ?: break
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    } ?: throw IllegalArgumentException("文件读取失败，请重新选择")
    require(bytes.isNotEmpty()) { "文件为空，请重新选择" }
    require(maxBytes == null || bytes.size <= maxBytes) { "文件过大，请重新选择较小文件" }
    val displayName = fileName ?: contentResolver.query(contentUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    UploadFilePayload(
        fileName = displayName?.takeIf { it.isNotBlank() } ?: fallbackName,
        mimeType = resolvedType,
        bytes = bytes,
    )
}
