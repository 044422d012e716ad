/*
 * Holds a membership plan's id, code, level, name, price, duration in days and benefits text, with
 * kotlinx serialization support.
 */
package com.talnovik.triptz.feature.membership

import kotlinx.serialization.Serializable

@Serializable
data class MembershipPlanDetail(
    val id: String,
    val code: String,
    val level: Int,
    val name: String,
    val price: Double,
    val durationDays: Int,
    val benefitsDescription: String,
)
