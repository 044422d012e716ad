package com.talnovik.triptz.feature.membership

import kotlinx.serialization.Serializable

/**
 * The signed-in user's membership; a missing isActive decodes as no active membership.
 */
@Serializable
data class UserMembershipSummary(
    val isActive: Boolean = false,
)
