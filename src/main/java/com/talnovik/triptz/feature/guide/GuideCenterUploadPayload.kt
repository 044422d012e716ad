/*
 * Carries one file to upload: its name, MIME type and raw bytes.
 */
package com.talnovik.triptz.feature.guide

private data class GuideCenterUploadPayload(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
