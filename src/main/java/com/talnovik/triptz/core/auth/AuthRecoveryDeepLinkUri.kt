package com.talnovik.triptz.core.auth

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal fun URI.toAppPath(): String {
    mobileH5TargetPath()?.let { return it }

    val host = host.orEmpty().trim('/')
    val path = rawPath.orEmpty().trim('/')
    return listOf(host, path)
        .filter { it.isNotBlank() }
        .joinToString("/")
}

// Links to the mobile H5 site carry the in-app target in the query or the path.
private fun URI.mobileH5TargetPath(): String? {
    if (!scheme.orEmpty().equals("https", ignoreCase = true)) return null
    if (!host.orEmpty().equals(MOBILE_HOST, ignoreCase = true)) return null
    val target = queryParameter("path") ?: queryParameter("target")
    if (!target.isNullOrBlank()) return target.trim('/')

    val rawPath = rawPath.orEmpty().trim('/')
    // An empty path or index.html falls back to "trip-invite/home".
    return if (rawPath.isBlank() || rawPath == "index.html") {
        "trip-invite/home"
    } else {
        rawPath
    }
}

private const val MOBILE_HOST = "m.mobile-h5.example"

internal fun URI.queryParameter(name: String): String? {
    // Returns the first matching decoded key's value; a bare key gives "", no query gives null.
    return rawQuery
        ?.split('&')
        ?.mapNotNull { item ->
            item.substringBefore('=', item).decodeQueryValue() to
                item.substringAfter('=', "").decodeQueryValue()
        }
        ?.firstOrNull { (key, _) -> key == name }
        ?.second
}

internal fun String.decodeQueryValue(): String {
    // URLDecoder turns '+' into a space and throws on malformed percent escapes.
    return URLDecoder.decode(this, StandardCharsets.UTF_8.toString())
}
