/*
 * Display data for one trip member; avatarUrl is optional and pending defaults to false.
 */
package com.talnovik.triptz.feature.trip

internal data class TripMemberPreview(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val role: String,
    val permission: String,
    val status: String,
    val joinedText: String,
    val pending: Boolean = false,
)
