/*
 * Serializable image-upload limits: image count, per-image byte size, upload validity in minutes,
 * daily cap, and allowed content types (an empty list by default).
 */
package com.talnovik.triptz.feature.im

import kotlinx.serialization.Serializable

@Serializable
data class ImImagePolicy(
    val maxImageCount: Int,
    val maxImageSizeBytes: Long,
    val uploadValidMinutes: Int,
    val dailyUploadLimit: Int,
    val allowedContentTypes: List<String> = emptyList(),
)
