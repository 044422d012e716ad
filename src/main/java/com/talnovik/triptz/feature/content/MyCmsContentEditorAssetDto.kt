/*
 * Serializable asset record: fileId is required, while url and sort fall back to null and zero
 * when absent.
 */
package com.talnovik.triptz.feature.content

import kotlinx.serialization.Serializable

@Serializable
data class MyCmsContentEditorAssetDto(
  val fileId: String,
  val url: String? = null,
  val sort: Int = 0,
)
