/*
 * Bundles a receipt file's name, MIME type and raw bytes for upload.
 */
package com.talnovik.triptz.feature.trip

data class TripReceiptUploadPayload(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
