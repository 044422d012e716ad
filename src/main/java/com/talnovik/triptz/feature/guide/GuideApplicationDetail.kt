/*
 * Carries one guide application as decoded data: the applicant's profile, rate and booking limits,
 * uploaded file ids alongside resolved file references and display lists, plus status, stage list,
 * current stage and stage progress. It holds no logic of its own, so consumers only read its
 * fields after deserialization.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, properties that declare defaults may be absent from the input and
 * take that default, while those without one, such as stageProgress, baseHourlyRate or status,
 * must be present or decoding throws.
 */
@Serializable
data class GuideApplicationDetail(
    val id: String,
    val userId: String,
    val userName: String,
    val displayName: String,
    val slug: String,
    val bio: String,
    val avatarFileId: String? = null,
    val serviceRegionCodes: List<String> = emptyList(),
    val languageCodes: List<String> = emptyList(),
    val baseHourlyRate: Double,
    val currency: String,
    val minBookingHours: Int,
    val maxBookingHours: Int,
    val leadTimeHours: Int,
    val maxPartySize: Int,
    val timeZoneId: String,
    val contactPhone: String,
    val identityDocumentFileIds: List<String> = emptyList(),
    val criminalRecordDocumentFileIds: List<String> = emptyList(),
    val portfolioFileIds: List<String> = emptyList(),
    val status: Int,
    val reviewRemark: String? = null,
    val createdAt: String,
    val reviewedAtUtc: String? = null,
    val guideProfileId: String? = null,
    val requiresServiceSetup: Boolean = false,
    val remark: String? = null,
    val stages: List<GuideApplicationStage> = emptyList(),
    val currentStage: GuideApplicationCurrentStage? = null,
    val stageProgress: GuideApplicationStageProgress,
    val avatarFile: GuideFileReference? = null,
    val serviceRegionsDisplay: List<GuideRegionDisplay> = emptyList(),
    val languagesDisplay: List<GuideLanguageDisplay> = emptyList(),
    val identityDocumentFiles: List<GuideFileReference> = emptyList(),
    val criminalRecordDocumentFiles: List<GuideFileReference> = emptyList(),
    val portfolioFiles: List<GuideFileReference> = emptyList(),
)
