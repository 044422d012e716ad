/*
 * Decides which URLs the embedded MapLibre page may load or open, and builds the
 * Content-Security-Policy string for that page. Every check first parses the raw string with
 * toSafeUriOrNull, then compares the raw scheme, host, port, path, query and fragment against
 * exact origins, path allow-lists or anchored regexes. Three families are covered: bundled app
 * assets and fixtures, a managed gateway rooted at `/route-map/v1/`, and OpenFreeMap resources,
 * optionally pinned to one validated release. Tile coordinates and glyph ranges are checked
 * numerically as well as by pattern, and release stamps must parse as real calendar times.
 */
package com.talnovik.triptz.ui.map.maplibre

import java.net.URI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

/**
 * Host of this origin is the one matched case-insensitively by hasExactMapLibreAppAssetOrigin
 * below.
 */
const val MAPLIBRE_APP_ASSET_ORIGIN = "https://appassets.androidplatform.net"

const val MAPLIBRE_DOCUMENT_URL =
    "$MAPLIBRE_APP_ASSET_ORIGIN/assets/maplibre/index.html"

const val MAPLIBRE_OPENFREEMAP_SCHEMA_VERSION = "openmaptiles-v3"
const val MAPLIBRE_OPENFREEMAP_BASE_URL = "https://tiles.openfreemap.org/"
const val MAPLIBRE_OPENFREEMAP_STYLE_VERSION =
    "triptz-openfreemap-liberty-v1"
const val MAPLIBRE_OPENFREEMAP_TILEJSON_URL =
    "https://tiles.openfreemap.org/planet"
const val MAPLIBRE_OPENFREEMAP_ATTRIBUTION =
    "OpenFreeMap © OpenMapTiles Data from OpenStreetMap"
const val MAPLIBRE_OPENFREEMAP_TERMS_URL =
    "https://openfreemap.org/tos/"
const val MAPLIBRE_OPENFREEMAP_PRIVACY_URL =
    "https://openfreemap.org/privacy/"

const val MAPLIBRE_FIXTURE_BASE_URL =
    "$MAPLIBRE_APP_ASSET_ORIGIN/assets/maplibre/fixture/"

/**
 * Compared against the raw URI path with exact string equality, so a path with a different case,
 * extra slash or percent-encoding is not in the set.
 */
private val fixedMapLibreAssetPaths = setOf(
    "/assets/maplibre/index.html",
    "/assets/maplibre/route-map.css",
    "/assets/maplibre/route-map.mjs",
    "/assets/maplibre/route-map-policy.mjs",
    "/assets/maplibre/route-map-schema.mjs",
    "/assets/maplibre/styles/triptz-light-v1.json",
    "/assets/maplibre/styles/triptz-mvt-v1.schema.json",
    "/assets/maplibre/styles/manifest.json",
    "/assets/maplibre/styles/triptz-openfreemap-liberty-v1.json",
    "/assets/maplibre/styles/openfreemap-liberty-v1.schema.json",
    "/assets/maplibre/vendor/maplibre-gl.css",
    "/assets/maplibre/vendor/maplibre-gl.mjs",
    "/assets/maplibre/vendor/maplibre-gl-worker.mjs",
    "/assets/maplibre/vendor/maplibre-gl-shared.mjs",
    "/assets/maplibre/vendor/LICENSE.txt",
    "/assets/maplibre/vendor-manifest.json",
    "/assets/maplibre/NOTICE.txt",
)

private val fixtureSpritePath = Regex(
    "^/assets/maplibre/fixture/sprites/triptz-light(?:@2x)?\\.(?:json|png)$",
)
private val fixtureGlyphPath = Regex(
    "^/assets/maplibre/fixture/glyphs/TriptzSans/0-255\\.pbf$",
)

private const val MapLibreProductionBasePath = "/route-map/v1/"
private const val OpenFreeMapTileTemplatePrefix =
    "https://tiles.openfreemap.org/planet/"
private const val OpenFreeMapTileTemplateSuffix = "/{z}/{x}/{y}.pbf"
/**
 * Shape check only: eight digits, underscore, six digits, `_pt`. Whether the digits form a real
 * date is left to OpenFreeMapReleaseFormatter.
 */
private val OpenFreeMapReleasePattern = Regex("^\\d{8}_\\d{6}_pt$")
/**
 * STRICT resolution with `uuuu` rejects out-of-range fields such as month 13 or day 32 instead of
 * rolling them over.
 */
private val OpenFreeMapReleaseFormatter = DateTimeFormatter
    .ofPattern("uuuuMMdd_HHmmss", Locale.ROOT)
    .withResolverStyle(ResolverStyle.STRICT)
/**
 * Group 1 is the release; groups 2 to 4 are z, x, y. `0|[1-9]\d*` permits no leading zeros, so
 * each tile has one spelling.
 */
private val OpenFreeMapTilePath = Regex(
    "^/planet/(\\d{8}_\\d{6}_pt)/((?:0|[1-9]\\d*))/" +
        "((?:0|[1-9]\\d*))/((?:0|[1-9]\\d*))\\.pbf$",
)
/**
 * Matched against rawPath, so the spaces in the font name must stay encoded as `%20`. Groups 1 and
 * 2 are the range start and end.
 */
private val OpenFreeMapGlyphPath = Regex(
    "^/fonts/Noto%20Sans%20(?:Regular|Bold|Italic)/" +
        "((?:0|[1-9]\\d*))-((?:0|[1-9]\\d*))\\.pbf$",
)
private val OpenFreeMapSpritePath = Regex(
    "^/sprites/ofm_f384/ofm(?:@2x)?\\.(?:json|png)$",
)
/**
 * Coordinates are checked by canonicalTileCoordinates with a maximum zoom of 6.
 */
private val OpenFreeMapNaturalEarthPath = Regex(
    "^/natural_earth/ne2sr/((?:0|[1-9]\\d*))/" +
        "((?:0|[1-9]\\d*))/((?:0|[1-9]\\d*))\\.png$",
)
/**
 * Legal links allowed for the OpenFreeMap source, compared as whole raw URL strings.
 */
private val OpenFreeMapLegalUrls = setOf(
    "https://openfreemap.org/",
    "https://openmaptiles.org/",
    "https://www.openstreetmap.org/copyright",
    MAPLIBRE_OPENFREEMAP_TERMS_URL,
    MAPLIBRE_OPENFREEMAP_PRIVACY_URL,
)

/**
 * Permits only the application's stable HTTPS asset origin, with an empty or
 * root path and no query or fragment.
 */
fun isExactMapLibreSourceOrigin(rawUrl: String?): Boolean {
    val uri = rawUrl.toSafeUriOrNull() ?: return false
    // A port of -1 means none was written; an explicit 443 is accepted as the same origin.
    return uri.hasExactMapLibreAppAssetOrigin() &&
        (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") &&
        uri.rawQuery == null &&
        uri.rawFragment == null
}

/** Matches only the fixed initialization document. */
fun isExactMapLibreDocument(rawUrl: String?): Boolean {
    val uri = rawUrl.toSafeUriOrNull() ?: return false
    return uri.hasExactMapLibreAppAssetOrigin() &&
        uri.rawPath == "/assets/maplibre/index.html" &&
        uri.rawQuery == null &&
        uri.rawFragment == null
}

/**
 * Allows the bundled asset tree plus the fixed fixture data endpoints.
 *
 * Any other asset path is denied by the exact path allow-list.
 */
fun isAllowedMapLibreAppAsset(rawUrl: String?): Boolean {
    val uri = rawUrl.toSafeUriOrNull() ?: return false
    // Any query or fragment rejects the URL, so paths are the only thing compared below.
    if (!uri.hasExactMapLibreAppAssetOrigin() ||
        uri.rawQuery != null ||
        uri.rawFragment != null
    ) {
        return false
    }
    val path = uri.rawPath ?: return false
    return path in fixedMapLibreAssetPaths ||
        path == "/assets/maplibre/fixture/tiles.json" ||
        path == "/assets/maplibre/fixture/tiles/0/0/0.pbf" ||
        fixtureSpritePath.matches(path) ||
        fixtureGlyphPath.matches(path)
}

/**
 * Permits only the fixed managed MapLibre resources under `/route-map/v1/`.
 */
fun isAllowedMapLibreGatewayResource(
    rawUrl: String?,
    resourceBaseUrl: String?,
): Boolean {
    val uri = rawUrl.toSafeUriOrNull() ?: return false
    val base = resourceBaseUrl.toSafeUriOrNull() ?: return false
    // The base must itself be the canonical `/route-map/v1/` root on an HTTPS host; the request is
    // then required to use that base's host.
    if (!base.isCanonicalProductionBase() ||
        !uri.hasSameHttpsOrigin(base) ||
        uri.rawQuery != null ||
        uri.rawFragment != null
    ) {
        return false
    }
    // Holds the request path, not the base's path.
    val basePath = uri.rawPath ?: return false
    if (!basePath.startsWith(MapLibreProductionBasePath)) return false
    // Rejecting empty segments, any percent-escape and backslashes leaves each allowed resource
    // with one literal spelling.
    if (basePath.contains("//") ||
        basePath.contains('%') ||
        basePath.contains('\\')
    ) {
        return false
    }

    val resourcePath = basePath.removePrefix(MapLibreProductionBasePath)
    if (resourcePath == "tiles.json" ||
        resourcePath in setOf(
            "sprites/triptz-light.json",
            "sprites/triptz-light.png",
            "sprites/triptz-light@2x.json",
            "sprites/triptz-light@2x.png",
        )
    ) {
        return true
    }
    // Example: `tiles/3/7/0.pbf` gives zoom 3, so x and y must fall in 0..7; `tiles/3/8/0.pbf`
    // fails.
    val tileMatch = MapLibreTilePathPattern.matchEntire(resourcePath)
    if (tileMatch != null) {
        val zoom = tileMatch.groupValues[1].toIntOrNull() ?: return false
        val x = tileMatch.groupValues[2].toLongOrNull() ?: return false
        val y = tileMatch.groupValues[3].toLongOrNull() ?: return false
        // Capping zoom at 22 also keeps the shift inside Long range.
        val maximumCoordinate = if (zoom in 0..22) {
            (1L shl zoom) - 1L
        } else {
            return false
        }
        return x in 0L..maximumCoordinate && y in 0L..maximumCoordinate
    }
    // Group 1 is the font name, so the range numbers are groups 2 and 3.
    val glyphMatch = MapLibreGlyphPathPattern.matchEntire(resourcePath)
        ?: return false
    val start = glyphMatch.groupValues[2].toIntOrNull()
        ?: return false
    val end = glyphMatch.groupValues[3].toIntOrNull()
        ?: return false
    // Only whole 256-code blocks pass: `0-255` and `256-511` are accepted, `256-510` or `100-355`
    // are not.
    return start >= 0 && start % 256 == 0 && end >= start &&
        end - start == 255
}

/**
 * Limited to the known OpenFreeMap resource families; a resource on any
 * other path is rejected.
 */
fun isAllowedMapLibreOpenFreeMapResource(
    rawUrl: String?,
    expectedRelease: String? = null,
): Boolean {
    val uri = rawUrl.toSafeUriOrNull() ?: return false
    if (!uri.hasExactOpenFreeMapOrigin() ||
        uri.rawQuery != null ||
        uri.rawFragment != null
    ) {
        return false
    }
    val path = uri.rawPath ?: return false
    // The bare TileJSON endpoint names no release, so it is allowed only when no release is being
    // pinned.
    if (path == "/planet") return expectedRelease == null
    if (OpenFreeMapSpritePath.matches(path)) return true

    // The font is a non-capturing choice here, so the range is in groups 1 and 2; `end - start ==
    // 255` already implies end is above start.
    OpenFreeMapGlyphPath.matchEntire(path)?.let { match ->
        val start = match.groupValues[1].toIntOrNull() ?: return false
        val end = match.groupValues[2].toIntOrNull() ?: return false
        return start >= 0 && start % 256 == 0 && end - start == 255
    }

    // drop(1) removes the whole-match value and leaves the z, x, y strings.
    OpenFreeMapNaturalEarthPath.matchEntire(path)?.let { match ->
        return canonicalTileCoordinates(match.groupValues.drop(1), maximum = 6)
    }

    val match = OpenFreeMapTilePath.matchEntire(path) ?: return false
    val release = match.groupValues[1]
    // Both conditions apply: the release must be a real timestamp, and when expectedRelease is
    // given the two must match exactly.
    if (!isCanonicalOpenFreeMapRelease(release) ||
        expectedRelease != null && expectedRelease != release
    ) {
        return false
    }
    return canonicalTileCoordinates(match.groupValues.drop(2), maximum = 14)
}

/**
 * Extracts the release only from the exact OpenFreeMap tile template and
 * treats that metadata as untrusted until strict calendar validation.
 */
fun extractOpenFreeMapRelease(rawTemplateUrl: String?): String? {
    // Works on the raw string without parsing it as a URI, because the `{z}` style braces in a
    // template are not legal URI characters.
    if (rawTemplateUrl == null) return null
    if (!rawTemplateUrl.startsWith(OpenFreeMapTileTemplatePrefix) ||
        !rawTemplateUrl.endsWith(OpenFreeMapTileTemplateSuffix)
    ) {
        return null
    }
    // 16 is the length of OpenFreeMapTileTemplateSuffix, so the substring is exactly the text
    // between prefix and suffix.
    val end = rawTemplateUrl.length - 16
    return rawTemplateUrl
        .substring(OpenFreeMapTileTemplatePrefix.length, end)
        .takeIf { isCanonicalOpenFreeMapRelease(it) }
}

/** Returns the validated release embedded in a fixed OpenFreeMap tile path. */
fun extractOpenFreeMapReleaseFromTileResource(
    rawUrl: String?,
): String? {
    // Unlike extractOpenFreeMapRelease, this takes a concrete tile URL with numeric coordinates
    // and checks its origin.
    val uri = rawUrl.toSafeUriOrNull() ?: return null
    if (!uri.hasExactOpenFreeMapOrigin() ||
        uri.rawQuery != null ||
        uri.rawFragment != null
    ) {
        return null
    }
    val path = uri.rawPath ?: return null
    return OpenFreeMapTilePath.matchEntire(path)
        ?.groupValues
        ?.get(1)
        ?.takeIf { isCanonicalOpenFreeMapRelease(it) }
}

/** Matches the documented release form while rejecting impossible dates. */
fun isCanonicalOpenFreeMapRelease(value: String): Boolean {
    if (!OpenFreeMapReleasePattern.matches(value)) return false
    // The formatter covers only the date-time part, so the `_pt` marker is removed first.
    val timestamp = value.removeSuffix("_pt")
    val parsed = runCatching {
        LocalDateTime.parse(
            timestamp,
            OpenFreeMapReleaseFormatter,
        )
    }.getOrNull() ?: return false
    // Even a valid timestamp is rejected outside years 2024 to 2100.
    return parsed.year in 2024..2100
}

/**
 * Accepts only provenance represented by the Android initialization contract.
 *
 * Managed production ingress and OpenFreeMap each contribute one exact
 * normalized origin; arbitrary subdomains are never inferred from a
 * registrable domain.
 */
fun buildMapLibreContentSecurityPolicy(
    resourceBaseUrl: String?,
    source: MapLibreInitializationSource =
        MapLibreInitializationSource.ManagedGateway,
): String? {
    // With no base URL, network fetches are limited to the page's own origin, whatever the source.
    val connectSrc = if (resourceBaseUrl == null) {
        "'self'"
    } else {
        val acceptedOrigin = when (source) {
            // A Fixture source has no remote origin to admit, so supplying a base URL yields no
            // policy at all.
            MapLibreInitializationSource.Fixture -> return null
            MapLibreInitializationSource.ManagedGateway ->
                resourceBaseUrl
                    .toSafeUriOrNull()
                    ?.takeIf { it.isCanonicalProductionBase() }
            MapLibreInitializationSource.OpenFreeMap ->
                resourceBaseUrl
                    .toSafeUriOrNull()
                    ?.takeIf { it.hasExactOpenFreeMapBase() }
        } ?: return null
        "'self' ${acceptedOrigin.normalizedOrigin()}"
    }
    // Every directive not listed falls back to `'none'`; `data:` and `blob:` images are the only
    // non-self sources besides connect-src.
    return "default-src 'none'; " +
        "script-src 'self'; " +
        "style-src 'self'; " +
        "worker-src 'self'; " +
        "connect-src $connectSrc; " +
        "img-src 'self' data: blob:; " +
        "object-src 'none'; frame-src 'none'; base-uri 'none'; " +
        "form-action 'none'"
}

/**
 * Permits only top-level HTTPS documents that need no credentials or explicit
 * non-standard port. Paths must stay percent-free and free of empty segments
 * and backslashes so that they have one canonical form.
 */
fun isSafeMapLibrePublicDocument(rawUrl: String?): Boolean {
    val uri = rawUrl.toSafeUriOrNull() ?: return false
    val path = uri.rawPath ?: return false
    // Any host that passes isSafeAsciiDnsHost is accepted here; callers narrow it further, as
    // isAuthorizedMapLibreLegalNavigation does.
    return uri.scheme.equals("https", ignoreCase = true) &&
        uri.rawUserInfo == null &&
        (uri.port == -1 || uri.port == 443) &&
        uri.host.isSafeAsciiDnsHost() &&
        path.startsWith('/') &&
        !path.contains("//") &&
        !path.contains('%') &&
        !path.contains('\\') &&
        uri.rawQuery == null &&
        uri.rawFragment == null
}

/**
 * The selected source is the only authority for which legal document is user
 * initiated.
 */
fun isAuthorizedMapLibreLegalNavigation(
    rawUrl: String?,
    termsUrl: String,
    privacyPolicyUrl: String,
    source: MapLibreInitializationSource =
        MapLibreInitializationSource.ManagedGateway,
): Boolean = isSafeMapLibrePublicDocument(rawUrl) && when (source) {
    // Fixture and ManagedGateway both accept only the two caller-supplied URLs, compared as exact
    // strings.
    MapLibreInitializationSource.Fixture ->
        rawUrl == termsUrl || rawUrl == privacyPolicyUrl
    MapLibreInitializationSource.ManagedGateway ->
        rawUrl == termsUrl || rawUrl == privacyPolicyUrl
    // For OpenFreeMap the termsUrl and privacyPolicyUrl arguments are ignored and the fixed set
    // decides.
    MapLibreInitializationSource.OpenFreeMap -> rawUrl in OpenFreeMapLegalUrls
}

/**
 * Explicit MIME allow-list. Returns `null` for paths with no known media
 * type instead of guessing one.
 */
fun mapLibreAssetMimeType(relativePath: String): String? = when {
    relativePath == "index.html" -> "text/html"
    relativePath.endsWith(".mjs") -> "text/javascript"
    relativePath.endsWith(".css") -> "text/css"
    relativePath.endsWith(".json") -> "application/json"
    // This must precede the generic `.pbf` case so fixture glyphs get the protobuf type rather
    // than the vector-tile type.
    relativePath.startsWith("fixture/glyphs/") &&
        relativePath.endsWith(".pbf") -> "application/x-protobuf"
    relativePath.endsWith(".pbf") -> "application/vnd.mapbox-vector-tile"
    relativePath.endsWith(".png") -> "image/png"
    relativePath.endsWith(".txt") -> "text/plain"
    else -> null
}

private fun String?.toSafeUriOrNull(): URI? {
    // Null, strings over 2,048 characters, and strings with ISO control characters are refused
    // before parsing; parse exceptions also become null.
    if (this == null || length > 2_048 || any(Char::isISOControl)) return null
    return runCatching { URI(this) }.getOrNull()
}

/**
 * scheme and host may be null; the nullable `equals` then returns false against these literals.
 */
private fun URI.hasExactMapLibreAppAssetOrigin(): Boolean =
    scheme.equals("https", ignoreCase = true) &&
        rawUserInfo == null &&
        (port == -1 || port == 443) &&
        host.equals("appassets.androidplatform.net", ignoreCase = true)

/**
 * Used both to accept a gateway base and to build its CSP origin, so both checks agree on what a
 * base is.
 */
private fun URI.isCanonicalProductionBase(): Boolean =
    scheme.equals("https", ignoreCase = true) &&
        rawUserInfo == null &&
        (port == -1 || port == 443) &&
        host.isSafeAsciiDnsHost() &&
        rawPath == MapLibreProductionBasePath &&
        rawQuery == null &&
        rawFragment == null

private fun URI.hasExactOpenFreeMapBase(): Boolean =
    hasExactOpenFreeMapOrigin() &&
        rawPath == "/" &&
        rawQuery == null &&
        rawFragment == null

private fun URI.hasExactOpenFreeMapOrigin(): Boolean =
    scheme.equals("https", ignoreCase = true) &&
        rawUserInfo == null &&
        (port == -1 || port == 443) &&
        host.equals("tiles.openfreemap.org", ignoreCase = true)

private fun URI.hasSameHttpsOrigin(other: URI): Boolean =
    scheme.equals("https", ignoreCase = true) &&
        rawUserInfo == null &&
        (port == -1 || port == 443) &&
        host.equals(other.host, ignoreCase = true)

/**
 * Only called on URIs that passed a host check, which is why requireNotNull is expected to
 * succeed.
 */
private fun URI.normalizedOrigin(): String =
    "https://${requireNotNull(host).lowercase(Locale.ROOT)}"

private fun String?.isSafeAsciiDnsHost(): Boolean {
    if (this == null) return false
    // A name must have at least one dot and no trailing dot, so single-label names such as
    // intranet hosts are rejected.
    if (length > 253 || endsWith('.') || !contains('.')) return false
    if (any { it.code > 0x7f }) return false
    if (equals("localhost", ignoreCase = true) ||
        endsWith(".localhost", ignoreCase = true)
    ) {
        return false
    }
    // Any `xn--` label is refused, so only plain ASCII names pass.
    if (split('.').any { it.startsWith("xn--", ignoreCase = true) }) {
        return false
    }
    return split('.').all { label ->
        label.length in 1..63 &&
            label.first() != '-' &&
            label.last() != '-' &&
            label.all { character ->
                character.isLetterOrDigit() || character == '-'
            }
    } && split('.').last().length >= 2 && split('.').last().all { it in 'A'..'Z' || it in 'a'..'z' }
}

private fun canonicalTileCoordinates(
    values: List<String>,
    maximum: Int,
): Boolean {
    // Expects exactly the three z, x, y strings.
    if (values.size != 3) return false
    val zoom = values[0].toIntOrNull() ?: return false
    val x = values[1].toLongOrNull() ?: return false
    val y = values[2].toLongOrNull() ?: return false
    if (zoom !in 0..maximum) return false
    // Example: zoom 6 gives a range of 0..63 for both x and y.
    val range = (1L shl zoom) - 1L
    return x in 0L..range && y in 0L..range
}

private val MapLibreTilePathPattern =
    Regex("^tiles/((?:0|[1-9]\\d*))/((?:0|[1-9]\\d*))/((?:0|[1-9]\\d*))\\.pbf$")

/**
 * Group 1 is a font name limited to ASCII letters, digits, underscore and hyphen, so it cannot
 * contain slashes or dots.
 */
private val MapLibreGlyphPathPattern = Regex(
    "^glyphs/([A-Za-z0-9_-]+)/((?:0|[1-9]\\d*))-((?:0|[1-9]\\d*))\\.pbf$",
)
