/*
 * Holds one guide application as an immutable value: mostly plain strings, plus a status value
 * kept beside its own text, and a list of stage entries.
 */
package com.talnovik.triptz.feature.guide

/**
 * As a data class it compares, hashes and copies by all fields; requiresServiceSetup defaults to
 * false, so callers may leave it out.
 */
data class GuideApplicationPreview(
    val id: String,
    val displayName: String,
    val slug: String,
    val bio: String,
    val regionText: String,
    val languageText: String,
    val hourlyRateText: String,
    val bookingRuleText: String,
    val contactPhone: String,
    val createdAtText: String,
    val status: GuideApplicationStatusPreview,
    val statusText: String,
    val reviewRemark: String,
    val currentStageText: String,
    val currentActionText: String,
    val stageProgressText: String,
    val stages: List<GuideApplicationStagePreview>,
    val materialSummary: String,
    val requiresServiceSetup: Boolean = false,
)
