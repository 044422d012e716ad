/*
 * Names the four places where the route editor can open first.
 */
package com.talnovik.triptz.feature.route

public enum class RouteEditorInitialDestination {
    Overview,
    Planning,
    PlanningDraft,
    LocationPicker,
}
