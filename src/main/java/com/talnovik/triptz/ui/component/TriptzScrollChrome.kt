package com.talnovik.triptz.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

// Icon content of the "back to top" button.
internal val backToTopIcon: @Composable (() -> Unit) = {
    TriptzBrandIcon(
        TriptzBrandIcons.BackToTop,
        "\u56de\u5230\u9876\u90e8",
        Modifier.size(20.dp),
        TriptzColors.BrandGreenDark
    )
}
