package com.talnovik.triptz.ui.map.maplibre

import java.security.MessageDigest

/**
 * Changing this string changes every key, so entries stored under the old value are never found
 * again.
 */
private const val OpenFreeMapCacheContractVersion = "openfreemap-cache-v1"

/** Lowercase hex SHA-256 of the contract version and the raw URL, separated by a NUL character. */
fun openFreeMapCacheKey(rawUrl: String): String =
    MessageDigest
        .getInstance("SHA-256")
        .digest("$OpenFreeMapCacheContractVersion\u0000$rawUrl".toByteArray())
        .joinToString(separator = "") { "%02x".format(it) }
