/*
 * Checks untrusted configuration text before the route map uses it.
 * normalizeRouteMapPublicHttpsUrl accepts only an https URL with a dotted ASCII DNS host, the
 * default port, no user info, query or fragment, and a path without traversal or encoded
 * separators. It returns a rebuilt string with a lowercased host, or null. It relies on the
 * private path and IP-literal checks and on isValidRouteMapDnsHost. The text helpers reject blank,
 * over-long or control-character values, and normalizeRouteMapReviewNumber builds on
 * hasSafeRouteMapPublicText.
 */
package com.talnovik.triptz.feature.config

import java.net.URI
import java.util.Locale

internal fun normalizeRouteMapPublicHttpsUrl(
    rawValue: String?,
    requiredPath: String? = null,
): String? {
    val trimmed = rawValue?.trim()
        ?: return null
    if (trimmed.isEmpty() ||
        trimmed.length > 2048 ||
        trimmed.any(Char::isISOControl)
    ) {
        return null
    }

    val uri = runCatching {
        URI(trimmed)
    }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (scheme != "https" ||
        uri.userInfo != null ||
        uri.query != null ||
        uri.fragment != null
    ) {
        return null
    }
    val host = uri.host
        ?.takeIf(String::isNotEmpty)
        ?: return null
    // Non-ASCII hosts are rejected here, and the xn-- checks below reject punycode labels too, so
    // only plain ASCII names get through.
    if (host.any { character -> character.code > 127 }) {
        return null
    }
    if (host.contains(':') ||
        host.endsWith('.') ||
        !host.contains('.') ||
        host.startsWith("xn--", ignoreCase = true) ||
        host.contains(".xn--", ignoreCase = true) ||
        !isValidRouteMapDnsHost(host) ||
        isRouteMapIpLiteral(host) ||
        host.equals("localhost", ignoreCase = true) ||
        host.endsWith(".localhost", ignoreCase = true)
    ) {
        return null
    }
    val port = uri.port
    if (port != -1 && port != 443) {
        return null
    }
    val rawAuthority = uri.rawAuthority
        ?: return null
    if (rawAuthority.contains('@')) {
        return null
    }
    // The raw authority is compared with the decoded host, so a percent-encoded host fails. An
    // explicit ":443" is stripped first, so "Maps.Example.com:443" still matches host
    // "Maps.Example.com".
    val authorityHost = rawAuthority.removeSuffix(":443")
    if (!authorityHost.equals(host, ignoreCase = true)) {
        return null
    }
    val path = uri.rawPath.ifEmpty { "/" }
    if (!isSafeRouteMapUrlPath(path)) {
        return null
    }
    if (requiredPath != null && path != requiredPath) {
        return null
    }
    return "https://${host.lowercase(Locale.ROOT)}$path"
}

/**
 * The 128-character limit applies after trimming. A null, empty or whitespace-only value returns
 * false.
 */
internal fun hasSafeRouteMapPublicText(value: String?): Boolean {
    val normalizedValue = value
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?: return false
    if (normalizedValue.length > 128) {
        return false
    }
    return normalizedValue.none(Char::isISOControl)
}

internal fun normalizeRouteMapReviewNumber(value: String?): String? {
    val normalizedValue = value
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?: return null
    if (normalizedValue.length > 64 || !hasSafeRouteMapPublicText(normalizedValue)) {
        return null
    }
    val match = MapReviewNumberPattern.matchEntire(normalizedValue)
        ?: return null
    // Group 1 of the match is taken as the number's digits. A value whose digits are all zeros is
    // rejected.
    val digits = match.groupValues[1]
    if (digits.all { character -> character == '0' }) {
        return null
    }
    val forbiddenPlaceholder = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "...",
        "",
        "<",
        ">",
    ).any { placeholder -> normalizedValue.lowercase(Locale.ROOT).contains(placeholder) }
    return if (forbiddenPlaceholder) null else normalizedValue
}

private val MapReviewNumberPattern = Regex(
    pattern = "",
)

/**
 * The raw path is checked, so encoded dots, slashes and backslashes are caught in either letter
 * case, alongside literal "." or ".." segments and empty "//" segments.
 */
private fun isSafeRouteMapUrlPath(path: String): Boolean {
    if (!path.startsWith('/') ||
        path.contains('\\') ||
        path.contains("//") ||
        path.lowercase(Locale.ROOT).contains("%2e") ||
        path.lowercase(Locale.ROOT).contains("%2f") ||
        path.lowercase(Locale.ROOT).contains("%5c")
    ) {
        return false
    }
    return path.split('/').none { segment ->
        segment == "." || segment == ".."
    }
}

private fun isRouteMapIpLiteral(host: String): Boolean {
    return Regex("").matches(host) ||
        host.contains(':')
}

/**
 * Requires at most 253 characters and at least two labels. Each label must be 1 to 63 letters,
 * digits or hyphens, with no hyphen at either end. For example, "maps.example.com" passes and
 * "maps.example.c0m" fails.
 */
internal fun isValidRouteMapDnsHost(host: String): Boolean {
    if (host.length > 253) {
        return false
    }
    val labels = host.split('.')
    if (labels.size < 2) {
        return false
    }
    labels.forEach { label ->
        if (label.isEmpty() ||
            label.length > 63 ||
            label.first() == '-' ||
            label.last() == '-' ||
            label.any { character -> !character.isLetterOrDigit() && character != '-' }
        ) {
            return false
        }
    }
    // The last label must be at least two ASCII letters, so an all-numeric final label is refused
    // here.
    val topLevelDomain = labels.last()
    return topLevelDomain.length >= 2 &&
        topLevelDomain.all { character ->
            character in 'A'..'Z' || character in 'a'..'z'
        }
}
