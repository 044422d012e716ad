/*
 * Holds an HTTP response's status, reason, header multimap and body bytes.
 */
package com.talnovik.triptz.ui.map.maplibre

internal data class OpenFreeMapHttpResponse(
    val statusCode: Int,
    val reasonPhrase: String,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
)
