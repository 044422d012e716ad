package com.talnovik.triptz.feature.route

/**
 * Editor tabs, either overview or planning.
 */
private enum class RouteEditorTab {
    Overview,
    Planning,
}
