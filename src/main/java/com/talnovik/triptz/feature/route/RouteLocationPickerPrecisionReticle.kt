/*
 * Draws a 32dp crosshair on a Canvas: four short arms around a gap at the center, then a center
 * dot, each layered as a white stroke under a thinner brand-green one.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * 地图精确选点的十字准星标记：四个方向的短线加中心圆点。
 */
@Composable
fun RouteLocationPickerPrecisionReticle(modifier: Modifier = Modifier) {
    Canvas(
        modifier
            .size(32.dp)
            .testTag("route-location-picker-map-reticle")
    ) {
        // Arms start 4dp and end 10.5dp from this center, leaving a gap around the dot.
        val center = Offset(size.width / 2f, size.height / 2f)
        val core = 4.dp.toPx()
        val arm = 10.5.dp.toPx()
        // Unit vectors for up, right, down and left; scaling them by core or arm gives each
        // segment's endpoints.
        val directions = listOf(
            Offset(0f, -1f),
            Offset(1f, 0f),
            Offset(0f, 1f),
            Offset(-1f, 0f)
        )
        directions.forEach { direction ->
            val start = center + direction * core
            val end = center + direction * arm
            // The 3dp white line goes first so the 1.5dp green line on top leaves a 0.75dp white
            // rim on each side.
            drawLine(
                color = Color.White,
                start = start,
                end = end,
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round
            )
            drawLine(
                color = TriptzColors.brandGreen,
                start = start,
                end = end,
                strokeWidth = 1.5f.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
        // Same layering for the dot: a 3.5dp white circle under a 2dp green one, leaving a 1.5dp
        // rim.
        drawCircle(
            color = Color.White,
            radius = 3.5f.dp.toPx(),
            center = center
        )
        drawCircle(
            color = TriptzColors.brandGreen,
            radius = 2.dp.toPx(),
            center = center
        )
    }
}
