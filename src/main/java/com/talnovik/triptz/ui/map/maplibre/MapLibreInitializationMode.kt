/*
 * Chooses fixture or production behaviour. Each constant carries a lowercase wireValue string.
 */
package com.talnovik.triptz.ui.map.maplibre

enum class MapLibreInitializationMode(val wireValue: String) {
    Fixture("fixture"),
    Production("production"),
}
