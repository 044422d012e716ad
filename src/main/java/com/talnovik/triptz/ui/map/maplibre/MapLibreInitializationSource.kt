/*
 * Names where map resources come from. Each constant pairs with a lowercase wireValue string.
 */
package com.talnovik.triptz.ui.map.maplibre

enum class MapLibreInitializationSource(val wireValue: String) {
    Fixture("fixture"),
    ManagedGateway("managed-gateway"),
    OpenFreeMap("openfreemap"),
}
