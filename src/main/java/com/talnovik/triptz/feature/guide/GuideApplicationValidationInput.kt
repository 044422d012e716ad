/*
 * Holds a guide application's form entries, with numeric fields kept as raw strings, plus the
 * selected region and language codes and the number of identity and criminal-record files.
 */
package com.talnovik.triptz.feature.guide

data class GuideApplicationValidationInput(
    val displayName: String,
    val slug: String,
    val bio: String,
    val hourlyRate: String,
    val currency: String,
    val minHours: String,
    val maxHours: String,
    val leadTime: String,
    val partySize: String,
    val phone: String,
    val timeZoneId: String,
    val selectedRegionCodes: List<String>,
    val selectedLanguageCodes: List<String>,
    val identityFileCount: Int,
    val criminalRecordFileCount: Int
)
