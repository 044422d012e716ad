/*
 * A WebChromeClient that mirrors the WebView's load progress into Compose state for the sheet.
 */
package com.talnovik.triptz.feature.appdocuments

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Feeds the WebView's load progress (0 to 100) to the sheet as a fraction; 100 ends loading.
 */
internal class AppDocumentWebViewSheetAppDocumentWebViewSheetClosure2x2x1x1x2x1x1x1x1x2(
    private val progressState: MutableFloatState,
    private val isLoadingState: MutableState<Boolean>,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // A progress of 45 becomes 0.45 with loading still true. Only 100 sets loading to false.
        progressState.floatValue = newProgress / 100f
        isLoadingState.value = newProgress < 100
    }
}
