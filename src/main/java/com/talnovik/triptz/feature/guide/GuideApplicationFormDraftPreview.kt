/*
 * Snapshot of the guide application form's fields as entered.
 */
package com.talnovik.triptz.feature.guide

/**
 * Rates, hours and party size stay raw strings, not parsed; avatar, identity, criminal-record and
 * portfolio uploads are kept only as counts.
 */
data class GuideApplicationFormDraftPreview(
    val displayName: String,
    val slug: String,
    val bio: String,
    val baseHourlyRate: String,
    val currency: String,
    val minBookingHours: String,
    val maxBookingHours: String,
    val leadTimeHours: String,
    val maxPartySize: String,
    val contactPhone: String,
    val regionText: String,
    val languageText: String,
    val timeZoneId: String,
    val avatarCount: Int,
    val identityCount: Int,
    val criminalRecordCount: Int,
    val portfolioCount: Int,
)
