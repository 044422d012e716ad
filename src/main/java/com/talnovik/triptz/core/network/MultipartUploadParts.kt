/*
 * Builds multipart upload parts: a validated file part with a cleaned name and media type, and a
 * UTF-8 text part.
 */
package com.talnovik.triptz.core.network

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object MultipartUploadParts {
    private val binaryMediaType = "application/octet-stream".toMediaType()
    private val textMediaType = "text/plain; charset=utf-8".toMediaType()

    fun filePart(
        fileName: String?,
        mimeType: String?,
        bytes: ByteArray,
        formName: String = "file",
        fallbackFileName: String = "upload.bin",
        maxBytes: Long? = null,
    ): MultipartBody.Part {
        // Empty input or input over maxBytes fails with IllegalArgumentException; a null maxBytes
        // means no limit.
        require(bytes.isNotEmpty()) { "文件为空，请重新选择" }
        require(maxBytes == null || bytes.size <= maxBytes) { "文件过大，请重新选择较小文件" }
        // Keeps only the last path segment for either separator, e.g. " C:\docs\a.png " becomes
        // "a.png"; a blank result uses fallbackFileName.
        val safeFileName = fileName
            ?.trim()
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.takeIf { it.isNotBlank() }
            ?: fallbackFileName
        // A blank or unparseable MIME type falls back to application/octet-stream.
        val mediaType = mimeType?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.toMediaTypeOrNull()
            ?: binaryMediaType

        return MultipartBody.Part.createFormData(
            name = formName,
            filename = safeFileName,
            body = bytes.toRequestBody(mediaType),
        )
    }

    fun textPart(value: String): RequestBody = value.toRequestBody(textMediaType)
}
