package com.talnovik.triptz.feature.content

import kotlinx.serialization.Serializable

/**
 * Editable form of one of the user's items, the counterpart of CreateMyCmsContentRequest; assets
 * come unordered and are sorted by sort before use.
 */
@Serializable
data class MyCmsContentEditorDto(
  val id: String,
  val title: String,
  val bodyText: String = "",
  val summary: String? = null,
  val coverFileId: String? = null,
  val categoryId: String? = null,
  val regionCode: String? = null,
  val visibility: Int = 1,
  val tags: List<MyCmsContentEditorTagDto> = emptyList(),
  val topicIds: List<String> = emptyList(),
  val assets: List<MyCmsContentEditorAssetDto> = emptyList(),
)
