/*
 * Holds a cached resource's content type and its body bytes.
 */
package com.talnovik.triptz.ui.map.maplibre

internal data class OpenFreeMapCachedResource(
    val contentType: String,
    val body: ByteArray,
)
