/*
 * Lets callers pass either a brand icon or a Material ImageVector through one sealed type.
 * TriptzIcon dispatches on that type and forwards the same description, modifier and tint to
 * TriptzBrandIcon or the Material Icon.
 */
package com.talnovik.triptz.ui.brand

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

sealed interface TriptzIconSource {
    data class Brand(val icon: TriptzBrandIcon) : TriptzIconSource

    data class Material(val imageVector: ImageVector) : TriptzIconSource
}

@Composable
fun TriptzIcon(
    source: TriptzIconSource,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // The when is exhaustive over the sealed interface, so adding a new source variant fails to
    // compile until a branch is added here.
    when (source) {
        is TriptzIconSource.Brand -> {
            TriptzBrandIcon(
                icon = source.icon,
                contentDescription = contentDescription,
                modifier = modifier,
                tint = tint,
            )
        }

        is TriptzIconSource.Material -> {
            Icon(
                imageVector = source.imageVector,
                contentDescription = contentDescription,
                modifier = modifier,
                tint = tint,
            )
        }
    }
}
