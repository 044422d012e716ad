/*
 * Splits the raw query on '&', UTF-8-decodes each key and value, and returns the value of the
 * first matching key; a key without '=' gives an empty string.
 */
package com.talnovik.triptz.feature.trip

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal fun queryParameter(uri: URI, name: String): String? =
    uri.rawQuery
        ?.split(*charArrayOf('&'))
        ?.map { part ->
            part.substringBefore('=').decodeUrlValue() to part.substringAfter('=', "").decodeUrlValue()
        }
        ?.firstOrNull { (key, _) -> key == name }
        ?.second

internal fun String.decodeUrlValue(): String = URLDecoder.decode(this, StandardCharsets.UTF_8.toString())
