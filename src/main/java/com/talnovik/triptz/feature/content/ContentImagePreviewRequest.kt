/*
 * Carries the image URLs to preview and the index to open first.
 */
package com.talnovik.triptz.feature.content

internal data class ContentImagePreviewRequest(
    val urls: List<String>,
    val initialIndex: Int,
)
