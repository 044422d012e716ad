/*
 * Review fields held as strings, rating and date included as text, plus a tag list.
 */
package com.talnovik.triptz.feature.guide

data class GuideReviewPreview(
    val id: String,
    val reviewer: String,
    val rating: String,
    val content: String,
    val dateText: String,
    val tags: List<String>,
)
