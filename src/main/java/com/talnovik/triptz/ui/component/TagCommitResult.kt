/*
 * Result of a tag draft commit: tags, leftover draft and optional error.
 */
package com.talnovik.triptz.ui.component

data class TagCommitResult(
  val tags: List<String>,
  val remainingDraft: String,
  val errorMessage: String? = null
)
