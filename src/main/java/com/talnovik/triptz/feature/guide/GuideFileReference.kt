/*
 * Serializable file reference: id, original name, content type, optional access URL.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideFileReference(
    val fileId: String,
    val originalFileName: String,
    val contentType: String,
    val accessUrl: String? = null,
)
