/*
 * Stateless factory that creates a new WebView for the given Context on each call.
 */
package com.talnovik.triptz.ui.map.tianditu

import android.content.Context
import android.webkit.WebView

internal object TianDiTuRouteMapTianDiTuRouteMapContentClosure1x1 : (Context) -> WebView {
    override fun invoke(context: Context): WebView = WebView(context)
}
