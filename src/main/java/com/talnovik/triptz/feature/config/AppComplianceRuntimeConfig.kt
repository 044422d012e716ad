/*
 * Holds runtime compliance settings as a kotlinx serializable record: operator and filing
 * identifiers, a public contact, a base URL and the paths of policy, agreement, deletion and
 * contact pages.
 */
package com.talnovik.triptz.feature.config

import kotlinx.serialization.Serializable

/**
 * Decoding fails when icpFilingUrl or any path field is missing, since those have no defaults; the
 * other fields fall back to null or the built-in base URL.
 */
@Serializable
data class AppComplianceRuntimeConfig(
    val operatorName: String? = null,
    val icpFilingNumber: String? = null,
    val icpFilingUrl: String,
    val appFilingNumber: String? = null,
    val publicContact: String? = null,
    val officialBaseUrl: String = "https://www.app-site.example",
    val accountDeletionPath: String,
    val privacyPolicyPath: String,
    val userServiceAgreementPath: String,
    val thirdPartySdkListPath: String,
    val personalInformationListPath: String,
    val communityGuidelinesPath: String,
    val contactPath: String,
)
