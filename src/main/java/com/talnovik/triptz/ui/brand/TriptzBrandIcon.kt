/*
 * Wraps a drawable resource id in a small type and draws it through Material3 Icon. The painter is
 * loaded with painterResource, and the tint is the caller's color or, by default,
 * LocalContentColor.
 */
package com.talnovik.triptz.ui.brand

import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

/**
 * Holds only the resource id; the class and the composable share a name and are told apart by how
 * they are called.
 */
class TriptzBrandIcon(@DrawableRes val drawableRes: Int)

@Composable
fun TriptzBrandIcon(
    icon: TriptzBrandIcon,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Icon(
        painter = painterResource(icon.drawableRes),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}
