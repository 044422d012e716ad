/*
 * Serializable trip member record; fields defaulting to null may be absent from the decoded input.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripMemberItem(
	val id: String,
	val userId: String,
	val userName: String,
	val displayName: String,
	val avatar: String? = null,
	val avatarUrl: String? = null,
	val role: Int,
	val permissionLevel: Int,
	val status: Int,
	val joinedAtUtc: String? = null,
)
