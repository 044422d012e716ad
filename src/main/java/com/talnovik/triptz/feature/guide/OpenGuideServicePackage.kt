/*
 * Describes one bookable package: its unit price, the name of its unit, and the allowed quantity
 * range and step, all held as doubles.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class OpenGuideServicePackage(
    val id: String,
    val name: String,
    val description: String,
    val currency: String,
    val unitPrice: Double,
    val packageUnitDisplayName: String,
    val minQuantity: Double,
    val maxQuantity: Double,
    val quantityStep: Double,
)
