/*
 * Joins the trimmed base URL, trailing slashes removed, with the trimmed app path passed as a
 * percent-encoded path query value.
 */
package com.talnovik.triptz.core.network

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun buildMobileH5OpenUrl(
    appPath: String,
    baseUrl: String = "https://m.mobileh5.example/",
): String {
    val normalizedPath = appPath.trim()
    val normalizedBaseUrl = baseUrl.trim().trimEnd('/')
    return "$normalizedBaseUrl/?path=${normalizedPath.encodeQueryValue()}"
}

/**
 * URLEncoder turns a literal plus into %2B first, so this replace only rewrites spaces, e.g. "a b"
 * becomes "a%20b".
 */
private fun String.encodeQueryValue(): String =
    URLEncoder.encode(this, StandardCharsets.UTF_8.toString())
        .replace("+", "%20")
