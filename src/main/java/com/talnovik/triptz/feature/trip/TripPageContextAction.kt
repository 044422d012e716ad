/*
 * Describes a page context action with icon, test tag and click callback, plus optional title and
 * description.
 */
package com.talnovik.triptz.feature.trip

import com.talnovik.triptz.ui.brand.TriptzIconSource

data class TripPageContextAction(
    val title: String = "",
    val icon: TriptzIconSource,
    val testTag: String,
    val contentDescription: String = "操作",
    val onClick: () -> Unit,
)
