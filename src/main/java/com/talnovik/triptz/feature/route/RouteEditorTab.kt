/*
 * Names the two secondary tabs that the route editor can show.
 */
package com.talnovik.triptz.feature.route

enum class RouteEditorTab {
    Overview,
    Planning,
}
