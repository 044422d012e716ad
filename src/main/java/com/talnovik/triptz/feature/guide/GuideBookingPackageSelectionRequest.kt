/*
 * Serializable choice of one package by id with a quantity, which as a Double may be fractional.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideBookingPackageSelectionRequest(
    val guideServicePackageId: String,
    val quantity: Double,
)
