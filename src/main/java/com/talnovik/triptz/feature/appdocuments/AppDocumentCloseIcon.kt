/*
 * Supplies a stored composable that draws the brand close icon in the secondary text color.
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.runtime.Composable
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Its fixed Chinese content description is what accessibility services announce.
 */
internal val closeDocumentIcon: @Composable () -> Unit = {
    TriptzBrandIcon(
        icon = TriptzBrandIcons.Close,
        contentDescription = "关闭协议",
        tint = TriptzColors.textSecondary,
    )
}
