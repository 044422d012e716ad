/*
 * Serializable description of one uploaded image: its file id, original file name, content type
 * and size.
 */
package com.talnovik.triptz.feature.im

import kotlinx.serialization.Serializable

@Serializable
data class ImImageUploadResult(
    val fileId: String,
    val originalFileName: String,
    val contentType: String,
    val size: Long,
)
