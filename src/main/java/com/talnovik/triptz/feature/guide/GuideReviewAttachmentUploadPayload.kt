/*
 * File name, MIME type and raw bytes; data-class equality compares the array by reference.
 */
package com.talnovik.triptz.feature.guide

internal data class GuideReviewAttachmentUploadPayload(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
