/*
 * Serializable tag record whose id and name must both be present when decoded.
 */
package com.talnovik.triptz.feature.content

import kotlinx.serialization.Serializable

@Serializable
data class MyCmsContentEditorTagDto(
  val id: String,
  val name: String,
)
