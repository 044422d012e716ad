/*
 * Result of render preparation: either a ready input or a rejection carrying a message.
 */
package com.talnovik.triptz.ui.map.maplibre

internal sealed interface MapLibreRouteRenderPreparation {
    data class Ready(
        val input: MapLibreRouteRenderInput
    ) : MapLibreRouteRenderPreparation

    data class Rejected(val message: String) : MapLibreRouteRenderPreparation
}
