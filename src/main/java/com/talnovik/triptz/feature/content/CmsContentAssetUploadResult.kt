/*
 * Serializable record of an uploaded content asset's file id, name, type and optional URL.
 */
package com.talnovik.triptz.feature.content

import kotlinx.serialization.Serializable

/**
 * Input missing accessUrl still decodes, because that property defaults to null.
 */
@Serializable
data class CmsContentAssetUploadResult(
    val fileId: String,
    val originalFileName: String,
    val contentType: String,
    val accessUrl: String? = null
)
