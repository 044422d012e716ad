/*
 * Serializable record of one trip comment; all five fields, createdAt included, are required
 * strings.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripCommentItem(
    val id: String,
    val userId: String,
    val displayName: String,
    val content: String,
    val createdAt: String,
)
