package com.talnovik.triptz.ui.component

import androidx.compose.runtime.Composable

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons

// Icon content of the top bar's search button.
internal val searchIcon: @Composable (() -> Unit) = {
    TriptzBrandIcon(TriptzBrandIcons.Search, "\u641c\u7d22")
}
