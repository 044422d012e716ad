/*
 * Two-value enum that the private modifier limits to its own file.
 */
package com.talnovik.triptz.feature.trip

private enum class TripWorkbenchInteractiveCardBorderStyle {
    Default,
    Emphasis,
}
