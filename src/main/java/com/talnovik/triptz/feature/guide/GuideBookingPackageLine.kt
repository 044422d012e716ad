/*
 * Holds one priced package line of a guide booking, serializable via kotlinx, with its unit, unit
 * price, currency, quantity and stored line amount.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideBookingPackageLine(
    val id: String,
    val guideServicePackageId: String,
    val packageName: String,
    val packageUnitCode: String,
    val packageUnitDisplayName: String,
    val unitPrice: Double,
    val currency: String,
    val quantity: Double,
    val lineAmount: Double,
)
