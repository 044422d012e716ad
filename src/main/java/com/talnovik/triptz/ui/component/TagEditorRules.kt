/*
 * Optional limits on tag count and tag length, where null means no limit.
 */
package com.talnovik.triptz.ui.component

data class TagEditorRules(
  val maxTagCount: Int? = null,
  val maxTagLength: Int? = null
)
