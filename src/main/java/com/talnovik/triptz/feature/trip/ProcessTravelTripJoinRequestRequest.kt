/*
 * Serializable request body with a join-request approval flag and an optional remark.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class ProcessTravelTripJoinRequestRequest(
    val approve: Boolean,
    val approvalRemark: String? = null,
)
