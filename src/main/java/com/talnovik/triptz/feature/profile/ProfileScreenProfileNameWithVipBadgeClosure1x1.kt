/*
 * Lays out a name and an optional second child, the badge, in one row: the name is centered in the
 * layout and the badge follows it after a 6dp gap. The badge is measured before the name because
 * its width limits how wide the name may be, then both are placed vertically centered.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

internal object ProfileScreenProfileNameWithVipBadgeClosure1x1 : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // first() throws if there are no children, so the name must always be present; any
        // children after the second are never measured or placed.
        val name = measurables.first()
        val badge = measurables.getOrNull(1)
        val badgeGap = 6.dp.roundToPx()
        // With maxWidth 300, a 24 px badge and a 6 px gap, the name may take at most 300 - 2 × 30
        // = 240 px.
        val badgePlaceable = badge?.measure(constraints.copy(minWidth = 0, minHeight = 0))
        // Reserve the badge's space on both sides so the name stays centered.
        val namePlaceable = name.measure(
            constraints.copy(
                minWidth = 0,
                maxWidth = if (badgePlaceable == null || !constraints.hasBoundedWidth) {
                    constraints.maxWidth
                } else {
                    (constraints.maxWidth - 2 * ((badgePlaceable.width) + badgeGap))
                        .coerceAtLeast(0)
                },
                minHeight = 0,
            ),
        )

        val contentWidth = namePlaceable.width + (badgePlaceable?.let { badgePlaceable.width + badgeGap } ?: 0)
        // A bounded width always takes the full maximum so the name centers against the parent;
        // when unbounded, the row wraps name plus gap plus badge.
        val width = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            contentWidth
        }.coerceIn(constraints.minWidth, constraints.maxWidth)

        val contentHeight = max(namePlaceable.height, badgePlaceable?.height ?: 0)
        val height = contentHeight.coerceIn(constraints.minHeight, constraints.maxHeight)

        val nameX = ((width - namePlaceable.width) / 2).coerceAtLeast(0)
        val nameY = ((height - namePlaceable.height) / 2).coerceAtLeast(0)

        return layout(width, height) {
            namePlaceable.placeRelative(nameX, nameY)
            badgePlaceable?.let {
                val badgeX = nameX + namePlaceable.width + badgeGap
                val badgeY = ((height - badgePlaceable.height) / 2).coerceAtLeast(0)
                badgePlaceable.placeRelative(badgeX, badgeY)
            }
        }
    }
}
