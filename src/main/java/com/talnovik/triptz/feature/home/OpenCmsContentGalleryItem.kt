/*
 * Serializable gallery entry with an integer sort value; its URL may be absent and defaults to
 * null.
 */
package com.talnovik.triptz.feature.home

import kotlinx.serialization.Serializable

@Serializable
data class OpenCmsContentGalleryItem(
    val id: String,
    val url: String? = null,
    val sort: Int,
)
