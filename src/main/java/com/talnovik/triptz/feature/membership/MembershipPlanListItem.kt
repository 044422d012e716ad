/*
 * Immutable, serializable record holding one membership plan's identifiers, tier level, price,
 * duration and benefits text.
 */
package com.talnovik.triptz.feature.membership

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any field is missing.
 */
@Serializable
data class MembershipPlanListItem(
    val id: String,
    val code: String,
    val level: Int,
    val name: String,
    val price: Double,
    val durationDays: Int,
    val benefitsDescription: String,
)
