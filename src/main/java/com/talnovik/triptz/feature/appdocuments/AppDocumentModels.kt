/*
 * Validates the server's required legal documents, both as document details and as consent status,
 * before they are used. Each check demands exactly one entry per key in requiredAppDocumentKeys
 * and returns the entries in that list's order. For audience-managed documents on version code 8
 * and up, it also requires an immutable official content URL and a valid SHA-256, using the checks
 * in AppDocumentLinks. Any failure throws IllegalStateException through check.
 */
package com.talnovik.triptz.feature.appdocuments

val requiredAppDocumentKeys: List<String> = listOf("privacy-policy", "user-service-agreement")

fun List<OpenAppDocumentDetail>.requireCanonicalRequiredConsents(
    versionCode: Int = 13,
): List<OpenAppDocumentDetail> {
    val grouped = groupBy(OpenAppDocumentDetail::key)
    // Passes only for exactly two entries whose keys are the two required keys, each appearing
    // once. A duplicate, missing or extra key throws with an empty message.
    check(size == requiredAppDocumentKeys.size && grouped.keys == requiredAppDocumentKeys.toSet() && grouped.values.all { it.size == 1 }) {
        ""
    }
    // Output follows requiredAppDocumentKeys order, so input in reverse order comes back as
    // privacy-policy then user-service-agreement.
    return requiredAppDocumentKeys.map { key ->
        val detail = grouped.getValue(key).single()
        // requiredConsent must be true, in addition to the revision being non-blank.
        check(detail.revisionId.isNotBlank() && detail.requiredConsent) { "必选协议版本不可用" }
        val document = key.toRequiredAppDocumentLink()
        // With the default versionCode 13, both required documents take this branch.
        if (requiresAudienceSelectedAppDocument(document, versionCode)) {
            check(
                officialAppDocumentUrl(detail.contentUrl, document, requireImmutable = true) != null &&
                    isValidContentSha256(detail.contentSha256),
            ) { "必选协议静态版本不可用" }
        }
        detail
    }
}

fun LegalConsentStatus.requireCanonicalRequiredConsents(
    versionCode: Int = 13,
): LegalConsentStatus {
    val grouped = documents.groupBy(LegalConsentDocumentStatus::documentKey)
    check(
        documents.size == requiredAppDocumentKeys.size &&
            grouped.keys == requiredAppDocumentKeys.toSet() &&
            grouped.values.all { it.size == 1 },
    ) { "" }
    // Same rules as the list version except that requiredConsent is not checked. The copy keeps
    // all other fields and replaces documents with the reordered list.
    return copy(
        documents = requiredAppDocumentKeys.map { key ->
            val status = grouped.getValue(key).single()
            check(status.currentRevisionId.isNotBlank()) { "必选协议版本不可用" }
            val document = key.toRequiredAppDocumentLink()
            if (requiresAudienceSelectedAppDocument(document, versionCode)) {
                check(
                    officialAppDocumentUrl(status.contentUrl, document, requireImmutable = true) != null &&
                        isValidContentSha256(status.contentSha256),
                ) { "必选协议静态版本不可用" }
            }
            status
        },
    )
}

/**
 * Only the two required keys map; the else branch cannot be reached after the key-set checks
 * above.
 */
private fun String.toRequiredAppDocumentLink(): AppDocumentLink =
    when (this) {
        "privacy-policy" -> AppDocumentLink.PrivacyPolicy
        "user-service-agreement" -> AppDocumentLink.UserServiceAgreement
        else -> error("")
    }

/**
 * The keys for the two required documents match requiredAppDocumentKeys, which
 * toRequiredAppDocumentLink maps back to links.
 */
val AppDocumentLink.documentKey: String
    get() =
        when (this) {
            AppDocumentLink.PrivacyPolicy -> "privacy-policy"
            AppDocumentLink.UserServiceAgreement -> "user-service-agreement"
            AppDocumentLink.MembershipServiceAgreement -> "membership-service-agreement"
            AppDocumentLink.CommunityGuidelines -> "community-guidelines"
            AppDocumentLink.ThirdPartySdkList -> "third-party-sdk-list"
            AppDocumentLink.PersonalInformationList -> "personal-information-list"
            AppDocumentLink.AccountDeletion -> "account-deletion"
            AppDocumentLink.Contact -> "contact"
        }
