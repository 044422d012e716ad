/*
 * Two map modes, Preview and Picker, each paired with a lowercase wireValue string.
 */
package com.talnovik.triptz.ui.map

enum class RouteMapMode(val wireValue: String) {
    Preview("preview"),
    Picker("picker")
}
