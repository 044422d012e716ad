/*
 * The map is in one of three states: ready, loading, or failed with a message.
 */
package com.talnovik.triptz.ui.map.maplibre

internal sealed interface MapLibreRouteMapUiState {
    data object Ready : MapLibreRouteMapUiState
    data object Loading : MapLibreRouteMapUiState
    data class Failure(val message: String) : MapLibreRouteMapUiState
}
