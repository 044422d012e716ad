package com.talnovik.triptz.core.map.place

import java.util.UUID

/** Generates and validates canonical lowercase UUID request ids. */
object RouteMapPlaceRequestIds {
    fun new(): String = UUID.randomUUID().toString()

    /**
     * Only the lowercase canonical form passes: an uppercase UUID parses but fails the round-trip
     * comparison, and null or malformed input gives false.
     */
    fun isCanonical(value: String?): Boolean = value?.let { raw ->
        runCatching { UUID.fromString(raw).toString() == raw }.getOrDefault(false)
    } ?: false
}
