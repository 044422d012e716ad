/*
 * Holds the display data for one join request; avatarUrl defaults to null.
 */
package com.talnovik.triptz.feature.trip

internal data class TripJoinRequestPreview(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val detail: String,
    val createdText: String,
)
