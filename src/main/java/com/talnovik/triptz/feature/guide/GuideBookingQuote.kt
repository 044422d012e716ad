/*
 * Holds a priced quote for booking a guide over a UTC time window: hours, hourly base rate, base,
 * package and total amounts in one currency, plus optional policy and discount details. It stores
 * values and computes none.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and are then filled in, for example
 * discountRate 1.0 and empty line lists.
 */
@Serializable
data class GuideBookingQuote(
    val guideProfileId: String,
    val startAtUtc: String,
    val endAtUtc: String,
    val hourCount: Int,
    val baseHourlyRate: Double,
    val currency: String,
    val baseAmount: Double,
    val packageAmount: Double,
    val totalAmount: Double,
    val packageLines: List<GuideBookingQuotePackageLine> = emptyList(),
    val cancellationPolicySummary: String? = null,
    val afterSaleRuleSummary: String? = null,
    val originalAmount: Double = 0.0,
    val discountAmount: Double = 0.0,
    val discountRate: Double = 1.0,
    val discountRuleSummary: String? = null,
    val discountLines: List<GuideBookingQuoteDiscountLine> = emptyList(),
)
