/*
 * A WebViewClient that calls scheduleContentHeightUpdates on the shared Compose height state
 * twice: once when the page first becomes visible and again when loading finishes.
 */
package com.talnovik.triptz.feature.content

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

class ContentHtmlBodyContentHtmlWebViewClosure1x1x1x1 internal constructor(
    private val contentHeight: MutableState<Dp>,
) : WebViewClient() {

    override fun onPageCommitVisible(view: WebView, url: String?) {
        scheduleContentHeightUpdates(contentHeight, view)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        scheduleContentHeightUpdates(contentHeight, view)
    }
}
