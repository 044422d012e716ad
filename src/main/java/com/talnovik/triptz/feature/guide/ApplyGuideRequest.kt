/*
 * Holds a guide application as a kotlinx.serialization payload: profile text, service regions and
 * languages, booking limits, contact phone, and file ID lists for identity, criminal-record and
 * portfolio documents.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Only displayName, bio and contactPhone lack defaults, so decoding fails if any is absent;
 * omitted fields become null, empty lists or false.
 */
@Serializable
data class ApplyGuideRequest(
    val displayName: String,
    val slug: String? = null,
    val bio: String,
    val avatarFileId: String? = null,
    val serviceRegionCodes: List<String> = emptyList(),
    val languageCodes: List<String> = emptyList(),
    val baseHourlyRate: Double? = null,
    val currency: String? = null,
    val minBookingHours: Int? = null,
    val maxBookingHours: Int? = null,
    val leadTimeHours: Int? = null,
    val maxPartySize: Int? = null,
    val timeZoneId: String? = null,
    val contactPhone: String,
    val identityDocumentFileIds: List<String> = emptyList(),
    val criminalRecordDocumentFileIds: List<String> = emptyList(),
    val portfolioFileIds: List<String> = emptyList(),
    val remark: String? = null,
    val deferServiceSetup: Boolean = false,
)
