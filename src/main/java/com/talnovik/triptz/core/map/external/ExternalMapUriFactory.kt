/*
 * Turns a raw string into an ExternalMapUri only when it is a hierarchical deep link to one of the
 * provider endpoints listed below. providerHint reads just the text before the first colon.
 * parseAndValidate starts from that hint, then applies the length, character, URI-structure,
 * authority and path checks in turn, and returns null at the first one that fails.
 */
package com.talnovik.triptz.core.map.external

import java.net.URI

/**
 * Recognises and validates the deep links the external map apps are launched with. Only the
 * provider schemes in [ExternalMapProvider] count, matched exactly.
 */
object ExternalMapUriFactory {
    /**
     * Longer values are rejected before any scanning or parsing.
     */
    private const val MaxUriLength = 2048

    /**
     * Launch endpoints per provider, as authority to the raw paths allowed under it:
     * - Baidu: baidumap://map/direction, /marker, /navi
     * - Amap: androidamap://route (or route/plan/), androidamap://navi, androidamap://viewMap
     * - Tencent: qqmap://map/routeplan, /marker
     */
    private val LaunchEndpoints = mapOf(
        ExternalMapProvider.Baidu to mapOf("map" to setOf("/direction", "/marker", "/navi")),
        ExternalMapProvider.Amap to mapOf(
            "route" to setOf("", "/plan", "/plan/"),
            "navi" to setOf(""),
            "viewMap" to setOf(""),
        ),
        ExternalMapProvider.Tencent to mapOf("map" to setOf("/routeplan", "/marker")),
    )

    /**
     * The provider whose scheme the raw value starts with, or null when it is not an external map
     * link at all. Nothing else about the value is checked.
     */
    fun providerHint(raw: String): ExternalMapProvider? =
        ExternalMapProvider.fromScheme(raw.substringBefore(':', missingDelimiterValue = ""))

    /**
     * Accepts only printable ASCII (non-ASCII text must already be percent-encoded), a known launch
     * endpoint of the provider, a non-empty query and no fragment. The raw value is kept verbatim,
     * so it can be compared exactly with a later navigation.
     */
    fun parseAndValidate(raw: String): ExternalMapUri? {
        val provider = providerHint(raw) ?: return null
        // The length is tested first, so an overlong value is never scanned. The range 0x21 to
        // 0x7e also excludes the space character.
        if (raw.length > MaxUriLength || raw.any { it.code !in 0x21..0x7e }) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        // A scheme followed directly by text, as in baidumap:x, parses as opaque and has no
        // authority or path to check.
        if (uri.isOpaque || uri.rawFragment != null || uri.rawQuery.isNullOrEmpty()) return null
        val paths = LaunchEndpoints[provider]?.get(uri.rawAuthority) ?: return null
        if (uri.rawPath.orEmpty() !in paths) return null
        return ExternalMapUri(provider, raw)
    }
}
