/*
 * Classifies URL strings for the route map web view by parsing each into a java.net.URI and
 * returning false when parsing fails. Every check first requires https, no user info, and port 443
 * or none. The app-asset checks then add an exact path and forbid any query or fragment.
 * isAllowedRouteMapResource accepts a URL when either the asset check or the tianditu host check
 * passes.
 */
package com.talnovik.triptz.ui.map.tianditu

import java.net.URI

internal const val ROUTE_MAP_APP_ASSET_ORIGIN = "https://appassets.androidplatform.net"
internal const val ROUTE_MAP_DOCUMENT_URL =
    "$ROUTE_MAP_APP_ASSET_ORIGIN/assets/route-map/index.html"

private val allowedAppAssetPaths = setOf(
    "/assets/route-map/index.html",
    "/assets/route-map/route-map.js",
    "/assets/route-map/route-map.css",
)

internal fun isTrustedRouteMapOrigin(url: String?): Boolean {
    val uri = url.toSafeUri() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true) ||
        uri.rawUserInfo != null ||
        (uri.port != -1 && uri.port != 443)
    ) {
        return false
    }

    val host = uri.host ?: return false
    return host.isAsciiHostname() && host.equals(
        "appassets.androidplatform.net",
        ignoreCase = true,
    )
}

/**
 * Adding ?x=1 to the document URL fails, because rawQuery is then non-null.
 */
internal fun isExactRouteMapDocument(url: String?): Boolean {
    val uri = url.toSafeUri() ?: return false
    return isTrustedRouteMapOrigin(url) &&
        uri.path == "/assets/route-map/index.html" &&
        uri.rawQuery == null &&
        uri.rawFragment == null
}

/**
 * Both the bare origin and the origin with a single trailing slash match.
 */
internal fun isExactRouteMapSourceOrigin(url: String?): Boolean {
    val uri = url.toSafeUri() ?: return false
    return isTrustedRouteMapOrigin(url) &&
        (uri.path.isNullOrEmpty() || uri.path == "/") &&
        uri.rawQuery == null &&
        uri.rawFragment == null
}

internal fun isAllowedRouteMapAsset(url: String?): Boolean {
    val uri = url.toSafeUri() ?: return false
    return isTrustedRouteMapOrigin(url) &&
        uri.path in allowedAppAssetPaths &&
        uri.rawQuery == null &&
        uri.rawFragment == null
}

internal fun isAllowedTiandituResource(url: String?): Boolean {
    val uri = url.toSafeUri() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true) ||
        uri.rawUserInfo != null ||
        (uri.port != -1 && uri.port != 443)
    ) {
        return false
    }

    val host = uri.host ?: return false
    if (!host.isAsciiHostname()) return false

    val normalizedHost = host.lowercase()
    // For example, tiles.tianditu.gov.cn passes, but xtianditu.gov.cn fails because the suffix
    // includes the leading dot.
    return normalizedHost == "api.tianditu.gov.cn" ||
        normalizedHost.endsWith(".tianditu.gov.cn")
}

internal fun isAllowedRouteMapResource(url: String?): Boolean =
    isAllowedRouteMapAsset(url) || isAllowedTiandituResource(url)

private fun String?.toSafeUri(): URI? =
    this?.let { raw -> runCatching { URI(raw) }.getOrNull() }

private fun String.isAsciiHostname(): Boolean {
    // Labels must hold only ASCII letters, digits and inner hyphens, so a raw Unicode host is
    // refused.
    if (isBlank() || length > 253 || endsWith('.')) return false
    return split('.').all { label ->
        label.isNotEmpty() &&
            label.length <= 63 &&
            !label.startsWith('-') &&
            !label.endsWith('-') &&
            label.all { char ->
                char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char == '-'
            }
    }
}
