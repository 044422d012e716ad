/*
 * Holds a module's title, icon and tag; detail defaults to empty text, stats to no entries.
 */
package com.talnovik.triptz.feature.trip

import com.talnovik.triptz.ui.brand.TriptzIconSource

internal data class WorkbenchModule(
    val title: String,
    val icon: TriptzIconSource,
    val testTag: String,
    val detail: String = "",
    val stats: List<WorkbenchModuleStat> = emptyList(),
)
