/*
 * Holds one comment's id, author, display time and content, all as plain strings.
 */
package com.talnovik.triptz.feature.trip

internal data class TripCommentPreview(
    val id: String,
    val author: String,
    val time: String,
    val content: String,
)
