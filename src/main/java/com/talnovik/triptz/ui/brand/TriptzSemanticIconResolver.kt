package com.talnovik.triptz.ui.brand

import androidx.annotation.DrawableRes

/**
 * Picks the heart drawable for a like control: the active icon when selected, the plain one
 * otherwise.
 */
@DrawableRes
fun resolveLikeBrandIcon(selected: Boolean): Int = when (selected) {
    true -> TriptzBrandIcons.HeartActive
    false -> TriptzBrandIcons.Heart
}
