/*
 * Holds the title and subtitle text for a map selection preview.
 */
package com.talnovik.triptz.feature.route

data class RouteLocationPickerMapSelectionPreview(
    val title: String,
    val subtitle: String
)
