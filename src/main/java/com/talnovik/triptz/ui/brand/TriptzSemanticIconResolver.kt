/*
 * Returns HeartActive when selected is true, otherwise Heart.
 */
package com.talnovik.triptz.ui.brand

fun resolveLikeBrandIcon(selected: Boolean): TriptzBrandIcon = when (selected) {
    true -> TriptzBrandIcons.HeartActive
    false -> TriptzBrandIcons.Heart
}
