/*
 * Serves files from the app's maplibre asset folder to a WebView as a WebViewAssetLoader path
 * handler. Each request is checked against an allow-list, given a MIME type, opened from assets
 * and wrapped with fixed security and cache headers. Returning null at any step leaves the request
 * unhandled.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.content.Context
import android.content.res.AssetManager
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader

internal class MapLibreAssetPathHandler(
    context: Context,
    private val contentSecurityPolicy: String,
) : WebViewAssetLoader.PathHandler {
    /**
     * Reads through the application context's AssetManager, so the handler does not keep the
     * Context it was given.
     */
    private val assets: AssetManager = context.applicationContext.assets

    override fun handle(path: String): WebResourceResponse? {
        // removePrefix strips only one slash, so "//a.js" becomes "/a.js".
        val safePath = path.removePrefix("/")
        // The allow-list check receives the full appassets URL rebuilt from the path, not the bare
        // path.
        if (!isAllowedMapLibreAppAsset("https://appassets.androidplatform.net/assets/maplibre/" + safePath)) return null

        val mimeType = mapLibreAssetMimeType(safePath) ?: return null
        // runCatching turns a missing or unreadable asset into null instead of an exception.
        val stream = runCatching { assets.open("maplibre/$safePath") }.getOrNull() ?: return null

        val headers = linkedMapOf(
            "Content-Security-Policy" to contentSecurityPolicy,
            "Access-Control-Allow-Origin" to "https://appassets.androidplatform.net",
            "Vary" to "Origin",
            "X-Content-Type-Options" to "nosniff",
            "Cross-Origin-Resource-Policy" to "same-origin",
            "Cache-Control" to if (safePath.startsWith("vendor/")) {
                "public, max-age=31536000, immutable"
            } else {
                "no-store"
            },
        )
        return WebResourceResponse(
            mimeType,
            if (mimeType.startsWith("text/") || mimeType == "application/json") "UTF-8" else null,
            200,
            "OK",
            headers,
            stream,
        )
    }
}
