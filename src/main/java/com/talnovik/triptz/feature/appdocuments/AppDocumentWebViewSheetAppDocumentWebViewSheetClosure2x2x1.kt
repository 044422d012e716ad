/*
 * Renders the body of an in-app document sheet: a top bar with the document title and a close
 * action, a thin progress bar, a WebView that loads the resolved source URL, a centred spinner and
 * an error card. All state is owned by the caller and passed in. sourceLoadingState and
 * sourceState decide whether loading indicators and the WebView appear. isLoadingState,
 * progressState and errorMessageState are handed to the WebView's client objects and read back
 * here. When Compose releases the WebView, it is stopped and destroyed, and webViewState is
 * cleared only if it still points at that view.
 */
package com.talnovik.triptz.feature.appdocuments

import android.webkit.WebView

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Implements a composable function type, so an instance can be passed wherever composable content
 * is expected. Because every state arrives from outside, writes to those states by any holder
 * recompose this content.
 */
internal class AppDocumentWebViewSheetAppDocumentWebViewSheetClosure2x2x1(
    private val document: AppDocumentLink,
    private val onDismiss: () -> Unit,
    private val testTagPrefix: String,
    private val sourceLoadingState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val sourceState: MutableState<AppDocumentWebSource?>,
    private val progressState: MutableFloatState,
    private val errorMessageState: MutableState<String?>,
    private val webViewState: MutableState<WebView?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize(),
        ) {
            // Header before WebView
            AppDocumentWebTopBar(
                title = document.title,
                onClose = onDismiss,
                tag = testTagPrefix,
            )

            // Progress bar
            if (sourceLoadingState.value || (isLoadingState.value && sourceState.value != null)) {
                // Without keys, remember keeps one lambda for as long as this branch stays
                // composed. The bar calls the lambda on each draw, so it follows progressState
                // without being rebuilt. The coercion keeps a 5% sliver visible: progress 0 draws
                // as 0.05, and anything above 1 draws as 1.
                val progressValue = remember {
                    { progressState.floatValue.coerceIn(0.05f, 1f) }
                }
                LinearProgressIndicator(
                    progress = progressValue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .testTag("$testTagPrefix-progress"),
                    color = TriptzColors.brandGreen,
                    trackColor = TriptzColors.backgroundTertiary,
                )
            }

            Box(modifier = Modifier.fillMaxSize()) {
                val source = sourceState.value
                // No WebView exists until a source is resolved; before that, only the indicators
                // and any error card can appear.
                if (source != null) {
                    AndroidView(
                        factory = { context ->
                            WebView(context).apply {
                                // The page client receives the document, the resolved source, the
                                // error and loading states, and the Android context.
                                webViewClient = AppDocumentWebViewSheetAppDocumentWebViewSheetClosure2x2x1x1x2x1x1x1x1x1(
                                    document,
                                    source,
                                    errorMessageState,
                                    isLoadingState,
                                    context,
                                )
                                // The chrome client receives only the progress and loading states.
                                webChromeClient = AppDocumentWebViewSheetAppDocumentWebViewSheetClosure2x2x1x1x2x1x1x1x1x2(
                                    progressState,
                                    isLoadingState,
                                )
                                // JavaScript, DOM storage, file access and content access are all
                                // switched off before the first load.
                                settings.javaScriptEnabled = false
                                settings.domStorageEnabled = false
                                settings.allowFileAccess = false
                                settings.allowContentAccess = false
                                // Together with the wide viewport, overview mode zooms the page
                                // out so its layout width fits the screen.
                                settings.loadWithOverviewMode = true
                                settings.useWideViewPort = true
                                // The URL loads once, inside the factory, so recompositions that
                                // keep this AndroidView do not reload it.
                                loadUrl(source.url)
                                // Publishes the live view through shared state, so holders of
                                // webViewState can reach it.
                                webViewState.value = this
                            }
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("$testTagPrefix-webview"),
                        onRelease = { webView ->
                            if (webViewState.value === webView) {
                                // The identity check ensures that releasing an old view cannot
                                // clear a newer WebView that a later factory run has already
                                // stored.
                                webViewState.value = null
                            }
                            webView.stopLoading()
                            webView.destroy()
                        },
                    )
                }

                // Loading spinner while progress is still low
                if (sourceLoadingState.value || (isLoadingState.value && sourceState.value != null)) {
                    // Progress 0.05 or below shows the spinner together with the minimum bar. At
                    // 0.06 and above, only the bar remains.
                    if (progressState.floatValue <= 0.05f) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .testTag("$testTagPrefix-loading"),
                            color = TriptzColors.brandGreen,
                        )
                    }
                }

                // Error state
                errorMessageState.value?.let { error ->
                    Surface(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = 24.dp)
                            .testTag("$testTagPrefix-error"),
                        shape = RoundedCornerShape(18.dp),
                        color = TriptzColors.backgroundPrimary,
                        shadowElevation = 8.dp,
                        // Invoked inside a lambda: the closure class has no Function bridge at run time.
                        content = { AppDocumentWebViewSheetAppDocumentWebViewSheetClosure2x2x1x1x2x2x1(error)() },
                    )
                }
            }
        }
    }
}
