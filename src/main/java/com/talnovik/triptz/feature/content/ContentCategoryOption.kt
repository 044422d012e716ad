/*
 * Pairs an OpenCmsCategoryNode with a separate detail string kept beside it.
 */
package com.talnovik.triptz.feature.content

data class ContentCategoryOption(
    val node: OpenCmsCategoryNode,
    val detail: String
)
