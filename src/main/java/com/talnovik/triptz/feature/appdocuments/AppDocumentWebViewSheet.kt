/*
 * Shows an app document full-screen in a dialog. A launched effect first works out which URL and
 * SHA-256 value to use, and a WebView then renders either a bundled asset copy or that URL. The
 * effect writes source, sourceLoading and errorMessage, and the dialog body reads them to choose
 * between a spinner, an error message and the WebView, with a progress bar above and a close
 * footer below. When requiresAudienceSelectedAppDocument holds, a source is accepted only with a
 * URL from officialAppDocumentUrl and a valid hash. The bundled copy is then shown only if its
 * bytes hash to that value; otherwise the remote URL is loaded.
 */
package com.talnovik.triptz.feature.appdocuments

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talnovik.triptz.ui.theme.TriptzColors
import java.security.MessageDigest

@Composable
fun AppDocumentWebViewSheet(
    document: AppDocumentLink,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String = "app-document",
    contentUrl: String? = null,
    contentSha256: String? = null,
    repository: AppDocumentRepository? = null,
) {
    val requiresImmutableProtocol = remember(document) { requiresAudienceSelectedAppDocument(document) }
    // Keyed like the effect below, so a change of document, URL, hash or repository resets the
    // source at once rather than showing the old one until the effect runs.
    var source by remember(document, contentUrl, contentSha256, repository, requiresImmutableProtocol) {
        mutableStateOf<AppDocumentWebSource?>(null)
    }
    var sourceLoading by remember(document, contentUrl, contentSha256, repository, requiresImmutableProtocol) {
        mutableStateOf(true)
    }
    // Held only so dismissRequest can stop an in-flight load; set from inside the AndroidView
    // factory.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var visible by remember { mutableStateOf(true) }
    // Page progress scaled to 0..1 from WebChromeClient's 0..100 value.
    var progress by remember { mutableFloatStateOf(0f) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Reruns on any key change; the first three writes clear the previous outcome before resolving
    // again.
    LaunchedEffect(document, contentUrl, contentSha256, repository, requiresImmutableProtocol) {
        source = null
        sourceLoading = true
        errorMessage = null
        // The repository is asked only for audience-managed documents without a non-blank
        // contentUrl argument. A missing repository or a thrown call both give a null detail, but
        // the failure message is set only in the immutable case.
        val detail = if (document.isAudienceManaged && contentUrl.isNullOrBlank()) {
            repository?.runCatching { getOpenDocument(document) }?.getOrElse {
                if (requiresImmutableProtocol) {
                    errorMessage = "当前客户端对应的协议版本暂时无法获取，请稍后重试"
                }
                null
            }
        } else {
            null
        }
        // Non-blank arguments win over repository values; a blank argument counts as absent.
        val resolvedContentUrl = contentUrl?.takeIf { it.isNotBlank() } ?: detail?.contentUrl
        val resolvedContentSha256 = contentSha256?.takeIf { it.isNotBlank() } ?: detail?.contentSha256
        // Falls back to document.publicUrl() only when immutability is not required, so the
        // immutable case never reaches an unchecked public page.
        val resolvedSource = officialAppDocumentUrl(
            candidate = resolvedContentUrl,
            document = document,
            requireImmutable = requiresImmutableProtocol,
        ) ?: if (requiresImmutableProtocol) null else document.publicUrl()
        // In the immutable case the source is dropped unless the hash passes isValidContentSha256;
        // otherwise a source is built even with a null hash.
        source = resolvedSource
            ?.takeIf { !requiresImmutableProtocol || isValidContentSha256(resolvedContentSha256) }
            ?.let { url ->
                AppDocumentWebSource(
                    url = url,
                    contentSha256 = resolvedContentSha256,
                    requireVerifiedContent = requiresImmutableProtocol,
                )
            }
        // Covers the paths that left no message, such as a null repository or a rejected URL or
        // hash, so the error state always has text.
        if (source == null && errorMessage == null) {
            errorMessage = "当前客户端对应的协议版本不可用，请稍后重试"
        }
        sourceLoading = false
    }

    // Back presses do not close the dialog. Outside clicks call onDismiss directly, while the top
    // bar and footer go through dismissRequest.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Clearing visible removes the AndroidView from composition before onDismiss runs, and
        // stopLoading halts any page still loading.
        val dismissRequest = {
            visible = false
            webView?.stopLoading()
            onDismiss()
        }
        // A local copy is needed because source is a delegated property and cannot be smart-cast
        // to non-null inside the factory lambda.
        val currentSource = source
        Surface(modifier = modifier.fillMaxSize().testTag(tag), color = TriptzColors.backgroundPrimary) {
            Column {
                AppDocumentWebTopBar(title = document.title, onClose = dismissRequest, tag = tag)
                Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(TriptzColors.borderPrimary)) {
                    // Shown while the source resolves or while a page is partly loaded; at 0 or
                    // 100 percent it hides. For example, 57 percent gives 0.57 and a bar 57% wide.
                    androidx.compose.animation.AnimatedVisibility(
                        visible = progress in 0.01f..0.99f || sourceLoading,
                        enter = EnterTransition.None,
                        exit = ExitTransition.None,
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(if (sourceLoading) 0.42f else progress)
                                .height(3.dp)
                                .background(TriptzColors.accentPrimary)
                                .testTag(tag + "-progress"),
                        )
                    }
                }
                // Order matters: loading comes first, then any error or missing source, and the
                // WebView only when a source exists and the sheet is still visible.
                if (sourceLoading) {
                    AppDocumentLoadingState(tag = tag)
                } else if (!errorMessage.isNullOrBlank() || currentSource == null) {
                    AppDocumentErrorState(
                        message = errorMessage ?: "当前客户端对应的协议版本不可用，请稍后重试",
                        tag = tag,
                    )
                } else if (visible) {
                    // The factory runs once per view instance and the page is loaded only there;
                    // no update block reloads it when state changes later.
                    AndroidView(
                        factory = { context ->
                            WebView(context).apply {
                                webChromeClient = object : WebChromeClient() {
                                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                        progress = newProgress / 100f
                                    }
                                }
                                // Prefer the copy shipped with the app and fall back to the remote page.
                                if (!loadBundledAppDocument(
                                        document = document,
                                        baseUrl = currentSource.url,
                                        expectedContentSha256 = currentSource.contentSha256,
                                        requireVerifiedHash = currentSource.requireVerifiedContent,
                                    )
                                ) {
                                    // Reached when no bundled copy exists, it cannot be read, or
                                    // its hash does not match.
                                    loadUrl(currentSource.url)
                                }
                                webView = this
                            }
                        },
                        modifier = Modifier.weight(1f).fillMaxWidth().testTag(tag + "-webview"),
                    )
                }
                AppDocumentWebFooter(
                    tag = tag,
                    onClose = dismissRequest,
                )
            }
        }
    }
}

/**
 * Single-line bold title that ellipsizes, with a close button at the end; each element carries a
 * test tag derived from the tag argument.
 */
@Composable
internal fun AppDocumentWebTopBar(
    title: String,
    onClose: () -> Unit,
    tag: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TriptzColors.backgroundPrimary)
            .padding(start = 18.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = title,
                modifier = Modifier.testTag(tag + "-title"),
                style = MaterialTheme.typography.titleMedium,
                color = TriptzColors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(
            onClick = onClose,
            modifier = Modifier.clip(RoundedCornerShape(16.dp)).testTag(tag + "-close"),
        ) {
            closeDocumentIcon()
        }
    }
}

// Takes the WebView's place in the column, so the footer stays at the bottom while the source
// resolves.
@Composable
private fun ColumnScope.AppDocumentLoadingState(tag: String) {
    Box(
        modifier = Modifier.weight(1f).fillMaxWidth().testTag(tag + "-loading"),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = TriptzColors.accentPrimary)
    }
}

@Composable
private fun ColumnScope.AppDocumentErrorState(
    message: String,
    tag: String,
) {
    Box(
        modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp).testTag(tag + "-error"),
        contentAlignment = Alignment.Center,
    ) {
        // Same icon and message as the error card of the sheet's WebView-client variant.
        AppDocumentWebViewSheetAppDocumentWebViewSheetClosure2x2x1x1x2x2x1(message)()
    }
}

@Composable
private fun AppDocumentWebFooter(
    tag: String,
    onClose: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(TriptzColors.backgroundPrimary)
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        Button(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth().testTag(tag + "-done"),
        ) {
            Text("关闭")
        }
    }
}

/**
 * Returns true only after handing HTML to the WebView; every false return leaves loading to the
 * caller. Only PrivacyPolicy and UserServiceAgreement have bundled files.
 */
private fun WebView.loadBundledAppDocument(
    document: AppDocumentLink,
    baseUrl: String,
    expectedContentSha256: String?,
    requireVerifiedHash: Boolean,
): Boolean {
    val fileName = when (document) {
        AppDocumentLink.PrivacyPolicy -> "legal/privacy-policy.html"
        AppDocumentLink.UserServiceAgreement -> "legal/user-service-agreement.html"
        else -> return false
    }
    // A missing or unreadable asset gives null and therefore false, not an exception.
    val bytes = runCatching {
        context.assets.open(fileName).use { stream -> stream.readBytes() }
    }.getOrNull() ?: return false
    // Verification is skipped when not required, so an unrequired copy loads even if it differs
    // from the remote one.
    if (requireVerifiedHash && !bytes.hasExpectedSha256(expectedContentSha256)) return false
    // The bundled page links its stylesheet by an absolute path, so it is inlined instead.
    val html = bytes.toString(Charsets.UTF_8)
        .replace(
            "<link rel=\"stylesheet\" href=\"/legal/assets/legal.css\">",
            "<style>${
                runCatching {
                    context.assets.open("legal/legal.css").bufferedReader().use { reader ->
                        reader.readText()
                    }
                }.getOrNull() ?: return false
            }</style>",
        )
    // baseUrl serves as both the base and the history URL, so relative links in the bundled page
    // resolve against the remote document's address.
    loadDataWithBaseURL(
        baseUrl,
        html,
        "text/html",
        "UTF-8",
        baseUrl,
    )
    return true
}

/**
 * Hashes the bytes, renders the digest as 64 lowercase hex characters and compares them with the
 * expected string. An expected value in uppercase hex therefore never matches.
 */
fun ByteArray.hasExpectedSha256(expectedContentSha256: String?): Boolean {
    if (!isValidContentSha256(expectedContentSha256)) return false
    val actual = MessageDigest.getInstance("SHA-256")
        .digest(this)
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
    // MessageDigest.isEqual compares the ASCII bytes; arrays of different lengths are unequal.
    return MessageDigest.isEqual(
        actual.toByteArray(Charsets.US_ASCII),
        expectedContentSha256!!.toByteArray(Charsets.US_ASCII),
    )
}
