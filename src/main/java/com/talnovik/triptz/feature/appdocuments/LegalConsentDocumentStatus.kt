/*
 * Holds one legal document's current revision, version details and consent flags as a serializable
 * value.
 */
package com.talnovik.triptz.feature.appdocuments

import kotlinx.serialization.Serializable

/**
 * The content link and hash default to null, so decoded input may leave them out.
 */
@Serializable
data class LegalConsentDocumentStatus(
    val documentKey: String,
    val documentName: String,
    val currentRevisionId: String,
    val currentVersion: Int,
    val currentVersionLabel: String,
    val requiresReconsent: Boolean,
    val accepted: Boolean,
    val contentUrl: String? = null,
    val contentSha256: String? = null,
)
