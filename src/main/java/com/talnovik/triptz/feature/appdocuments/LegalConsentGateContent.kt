/*
 * Shows a full-screen legal consent gate driven by the consent status fetched from
 * AppDocumentRepository. It also maps document keys to AppDocumentLink values. All gate state
 * lives in remembered MutableStates that are passed to LegalConsentGateLegalConsentGateClosure4
 * for the body. A change to retryKey reruns the fetch, accepted hides the gate, and a non-null
 * link opens AppDocumentWebViewSheet with linkUrl and linkSha256.
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * onConsent defaults to doing nothing.
 */
@Composable
fun LegalConsentGate(
    repository: AppDocumentRepository,
    onConsent: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Remains null until the first fetch succeeds, and a later failed fetch does not reset it.
    var status by remember { mutableStateOf<LegalConsentStatus?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    val isAgreed = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The opened document, its content URL and its hash are set as a group and cleared together
    // when the sheet is dismissed.
    val link = remember { mutableStateOf<AppDocumentLink?>(null) }
    val linkUrl = remember { mutableStateOf<String?>(null) }
    val linkSha256 = remember { mutableStateOf<String?>(null) }
    // Once true, it hides the gate at once without waiting for a new status fetch.
    val accepted = remember { mutableStateOf(false) }
    // Incrementing it restarts the LaunchedEffect below, which fetches again.
    val retryKey = remember { mutableStateOf(0) }
    // Re-checks the consent status whenever the repository changes or a retry is requested.
    LaunchedEffect(repository, retryKey.value) {
        // Clears the old message before refetching; the last good status is kept if this attempt
        // fails.
        error.value = null
        // A success replaces the status. A failure only sets error, which keeps the previous
        // status.
        runCatching { repository.getConsentStatus() }
            .onSuccess { status = it }
            .onFailure { error.value = it.toUserMessage("协议版本检查失败") }
    }
    // Copied into a local val because a delegated property cannot be smart-cast after the null
    // check.
    val currentStatus = status
    // The gate vanishes once consent is recorded locally or the fetched status needs none. While
    // status is still null (loading or failed), the gate stays up with its button disabled.
    if (accepted.value || (currentStatus != null && !currentStatus.requiresConsent)) return
    // Fills the screen, so nothing behind the gate shows while it is up.
    Surface(
        modifier = Modifier.fillMaxSize().testTag("legal-consent-gate"),
        color = TriptzColors.backgroundPrimary,
    ) {
        // Invoked inside a lambda: the closure class has no Function bridge at run time.
        LegalConsentGateLegalConsentGateClosure4(
            currentStatus, scope, repository, onConsent, error, link, linkUrl, linkSha256,
            isAgreed, isSubmitting, accepted, retryKey,
        )()
    }
    // The sheet is only shown while the gate is, because the early return skips it too.
    link.value?.let { activeLink ->
        AppDocumentWebViewSheet(
            document = activeLink,
            onDismiss = {
                link.value = null
                linkUrl.value = null
                linkSha256.value = null
            },
            tag = "legal-consent",
            contentUrl = linkUrl.value,
            contentSha256 = linkSha256.value,
            repository = repository,
        )
    }
}

/**
 * Any key not listed here, including new server-side keys, falls back to Contact. The document's
 * own URL is still passed on to the sheet.
 */
internal fun String.toDocumentLink(): AppDocumentLink =
    when (this) {
        "user-service-agreement" -> AppDocumentLink.UserServiceAgreement
        "privacy-policy" -> AppDocumentLink.PrivacyPolicy
        "community-guidelines" -> AppDocumentLink.CommunityGuidelines
        "personal-information-list" -> AppDocumentLink.PersonalInformationList
        "third-party-sdk-list" -> AppDocumentLink.ThirdPartySdkList
        "account-deletion" -> AppDocumentLink.AccountDeletion
        else -> AppDocumentLink.Contact
    }
