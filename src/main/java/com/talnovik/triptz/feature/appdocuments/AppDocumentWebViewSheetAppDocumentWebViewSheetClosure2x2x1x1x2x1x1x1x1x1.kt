/*
 * A WebViewClient that writes load results into Compose state owned by the document sheet. Page
 * start and page finish toggle isLoadingState, and a main-frame network or HTTP error clears
 * loading and sets errorMessageState. shouldOverrideUrlLoading returns false to let the WebView
 * load a URL accepted by isAllowedAppDocumentNavigation and returns true to block any other.
 */
package com.talnovik.triptz.feature.appdocuments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * Keeps the WebView on the document: navigation within the official document stays in the sheet,
 * a link the user taps to anywhere else opens outside the app, and a failed main-frame load ends
 * loading with the error card.
 */
internal class AppDocumentWebViewSheetAppDocumentWebViewSheetClosure2x2x1x1x2x1x1x1x1x1(
    private val document: AppDocumentLink,
    private val source: AppDocumentWebSource,
    private val errorMessageState: MutableState<String?>,
    private val isLoadingState: MutableState<Boolean>,
    private val context: Context,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // When the source demands verified content, navigation must also satisfy the
        // immutable-content rule of isAllowedAppDocumentNavigation.
        if (isAllowedAppDocumentNavigation(
                candidate = request.url.toString(),
                sourceUrl = source.url,
                document = document,
                requireImmutable = source.requireVerifiedContent,
            )
        ) {
            return false
        }
        // Redirects without a tap are dropped; a tapped link (mail, phone, other sites) goes to
        // whichever app handles it, if any.
        if (request.hasGesture()) {
            // startActivity throws when no app handles the URL. runCatching turns that into a
            // silent no-op. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the intent.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // Returning true keeps the WebView from loading the URL, whether or not an outside app
        // opened it.
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        isLoadingState.value = true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        isLoadingState.value = false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of subresources such as images are ignored. Only the page itself triggers the
        // error card.
        if (request.isForMainFrame) showLoadError()
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (request.isForMainFrame) showLoadError()
    }

    private fun showLoadError() {
        // Nothing here clears the message again once it is set.
        isLoadingState.value = false
        errorMessageState.value = "协议页面加载失败，请检查网络后重试"
    }
}
