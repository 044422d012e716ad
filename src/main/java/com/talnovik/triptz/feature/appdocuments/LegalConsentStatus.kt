/*
 * Holds whether consent is needed and per-document statuses, which default to an empty list when
 * omitted.
 */
package com.talnovik.triptz.feature.appdocuments

import kotlinx.serialization.Serializable

@Serializable
data class LegalConsentStatus(
    val requiresConsent: Boolean,
    val documents: List<LegalConsentDocumentStatus> = emptyList(),
)
