/*
 * Serializable value for one priced package line: unit price, currency, quantity and a stored line
 * total.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideBookingQuotePackageLine(
    val guideServicePackageId: String,
    val packageName: String,
    val packageUnitDisplayName: String,
    val unitPrice: Double,
    val currency: String,
    val quantity: Double,
    val lineAmount: Double
)
