/*
 * Decoding outcome: an Accepted event, or Rejected carrying no detail.
 */
package com.talnovik.triptz.ui.map.maplibre

internal sealed interface MapLibreProtocolDecodeResult {
    data class Accepted(val event: MapLibreProtocolEvent) : MapLibreProtocolDecodeResult
    data object Rejected : MapLibreProtocolDecodeResult
}
