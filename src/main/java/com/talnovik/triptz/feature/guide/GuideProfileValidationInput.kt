/*
 * Groups the raw values entered for a guide profile into one immutable object.
 */
package com.talnovik.triptz.feature.guide

/**
 * Rate, hour limits, lead time and party size are held as unparsed strings, so any numeric checks
 * happen elsewhere.
 */
data class GuideProfileValidationInput(
    val displayName: String,
    val slug: String,
    val bio: String,
    val rate: String,
    val currency: String,
    val minHours: String,
    val maxHours: String,
    val leadTime: String,
    val maxParty: String,
    val timeZoneId: String,
    val selectedRegionCodes: List<String>,
    val selectedLanguageCodes: List<String>
)
