/*
 * Serializable value holding one titled discount amount on a quote.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideBookingQuoteDiscountLine(
    val title: String,
    val amount: Double
)
