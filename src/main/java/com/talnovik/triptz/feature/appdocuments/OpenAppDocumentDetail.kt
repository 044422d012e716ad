/*
 * Holds one app document's details as a kotlinx-serializable value with its body, revision,
 * version, consent flag and content location.
 */
package com.talnovik.triptz.feature.appdocuments

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any property without a default is missing from the input, while absent
 * defaulted properties take their defaults.
 */
@Serializable
data class OpenAppDocumentDetail(
    val key: String,
    val name: String,
    val bodyHtml: String,
    val updatedAt: String? = null,
    val revisionId: String,
    val version: Int,
    val versionLabel: String,
    val effectiveAtUtc: String? = null,
    val requiredConsent: Boolean = false,
    val contentUrl: String = "",
    val contentSha256: String? = null
)
