/*
 * Pairs the brand icons a bottom tab shows in its normal and selected states.
 */
package com.talnovik.triptz.ui.component

import com.talnovik.triptz.ui.brand.TriptzBrandIcon

data class BottomTabBrandIcons(
    val normal: TriptzBrandIcon,
    val selected: TriptzBrandIcon,
)
