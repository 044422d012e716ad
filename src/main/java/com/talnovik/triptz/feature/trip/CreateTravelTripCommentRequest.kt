/*
 * Serializable body whose single required field, content, holds the comment text.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class CreateTravelTripCommentRequest(val content: String)
