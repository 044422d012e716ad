/*
 * Bundles a cover image's file name, MIME type, raw bytes and preview Uri.
 */
package com.talnovik.triptz.feature.trip

import android.net.Uri

internal data class TripCoverUploadPayload(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
    val previewUri: Uri
)
