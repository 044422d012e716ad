/*
 * Builds a tolerant Json instance that skips unknown keys and accepts lenient input.
 */
package com.talnovik.triptz.core.network

import kotlinx.serialization.json.Json

fun createTriptzJson(): Json = Json {
    ignoreUnknownKeys = true
    // Null properties are left out when encoding, and missing nullable properties decode as null.
    explicitNulls = false
    isLenient = true
    encodeDefaults = true
}
