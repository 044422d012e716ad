/*
 * Plain value holding label, icon and testTag, and its equality compares all three fields.
 */
package com.talnovik.triptz.feature.profile

import com.talnovik.triptz.ui.brand.TriptzIconSource

internal data class ProfileShortcut(
    val label: String,
    val icon: TriptzIconSource,
    val testTag: String,
)
