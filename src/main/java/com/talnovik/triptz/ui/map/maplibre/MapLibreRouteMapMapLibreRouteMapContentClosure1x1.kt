/*
 * Builds a plain WebView from the given Context, with no further setup.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.content.Context
import android.webkit.WebView

internal object MapLibreRouteMapMapLibreRouteMapContentClosure1x1 : (Context) -> WebView {
    override fun invoke(context: Context): WebView = WebView(context)
}
