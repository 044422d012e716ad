package com.talnovik.triptz.feature.appdocuments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.launch

@Composable
fun LegalConsentGate(
    repository: AppDocumentRepository,
    onConsent: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<LegalConsentStatus?>(null) }
    var isSubmitting by remember { mutableStateOf(false) }
    var isVerified by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var link by remember { mutableStateOf<AppDocumentLink?>(null) }
    var linkTitle by remember { mutableStateOf<String?>(null) }
    var linkUrl by remember { mutableStateOf<String?>(null) }
    var accepted by remember { mutableStateOf(false) }
    var retryKey by remember { mutableStateOf(0) }
    // Re-checks the consent status whenever the repository changes or a retry is requested.
    LaunchedEffect(repository, retryKey) {
        // Clears the old message before refetching; the last good status is kept if this attempt
        // fails.
        error = null
        runCatching { repository.getConsentStatus() }
            .onSuccess { status = it }
            .onFailure { error = it.toUserMessage("协议版本检查失败") }
    }
    val currentStatus = status
    // The gate vanishes once consent is recorded locally or the fetched status needs none. While
    // status is still null (loading or failed), the gate stays up with its button disabled.
    if (accepted || (currentStatus != null && !currentStatus.requiresConsent)) return
    Surface(
        modifier = Modifier.fillMaxSize().testTag("legal-consent-gate"),
        color = TriptzColors.backgroundPrimary,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            currentStatus?.documents?.forEach { document ->
                TextButton(
                    onClick = {
                        link = document.documentKey.toDocumentLink()
                        linkTitle = document.documentName
                        linkUrl = document.contentUrl
                    },
                ) {
                    Text(text = "${document.documentName}（${document.currentVersionLabel}）")
                }
            }
            error?.let { message ->
                Text(text = message)
                // Bumping the key restarts the LaunchedEffect above.
                TextButton(onClick = { retryKey += 1 }) {
                    Text(text = "重试")
                }
            }
            Checkbox(
                checked = isVerified,
                onCheckedChange = { isVerified = it },
            )
            // Needs a loaded status, a ticked checkbox and no request in flight, so repeated taps
            // cannot record consent twice.
            Button(
                enabled = currentStatus != null && isVerified && !isSubmitting,
                onClick = {
                    scope.launch {
                        isSubmitting = true
                        error = null
                        runCatching { repository.acceptConsents(currentStatus?.documents.orEmpty().map { it.currentRevisionId }) }
                            .onSuccess {
                                // Hides the gate at once without fetching status again.
                                accepted = true
                                onConsent()
                            }
                            .onFailure { error = it.toUserMessage("同意状态记录失败") }
                        // Reached after success or failure alike, because runCatching captures the
                        // error, so the button re-enables.
                        isSubmitting = false
                    }
                },
            ) {
                Text(text = "同意并继续")
            }
        }
    }
    // The sheet is only shown while the gate is, because the early return skips it too.
    link?.let { activeLink ->
        val activeUrl = linkUrl
        AppDocumentWebViewSheet(
            document = activeLink,
            onDismiss = {
                link = null
                linkTitle = null
                linkUrl = null
            },
            tag = "legal-consent",
            contentUrl = activeUrl,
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
