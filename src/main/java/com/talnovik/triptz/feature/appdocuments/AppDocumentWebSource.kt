/*
 * Describes a document's URL, an optional SHA-256 content hash and whether verified content is
 * required.
 */
package com.talnovik.triptz.feature.appdocuments

data class AppDocumentWebSource(
    val url: String,
    val contentSha256: String?,
    val requireVerifiedContent: Boolean,
)
