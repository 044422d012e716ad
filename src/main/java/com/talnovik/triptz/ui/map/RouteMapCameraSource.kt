/*
 * Separates user camera moves from programmatic ones, each carrying a lowercase wireValue string.
 */
package com.talnovik.triptz.ui.map

enum class RouteMapCameraSource(val wireValue: String) {
    User("user"),
    Programmatic("programmatic")
}
