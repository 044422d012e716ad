/*
 * Carries a buyer's review as display text: a rating string, the body and tags.
 */
package com.talnovik.triptz.feature.guide

data class GuideBuyerReviewPreview(
    val rating: String,
    val content: String,
    val tags: List<String>
)
