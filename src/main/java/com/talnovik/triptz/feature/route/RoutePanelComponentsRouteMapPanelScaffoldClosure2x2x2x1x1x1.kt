/*
 * Turns vertical drags into a panel height fraction. Each drag restarts from the latest state
 * value and adds the drag distance as a share of the container height. The result is clamped and
 * reported through updatePanelFraction.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal class RoutePanelComponentsRouteMapPanelScaffoldClosure2x2x2x1x1x1(
    private val latestPanelFraction: State<Float>,
    private val containerHeightPx: Float,
    private val onPanelFractionChange: (Float) -> Unit,
    private val currentPanelFraction: MutableFloatState,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // The local copy carries the clamped value from one drag event to the next, so each step
        // builds on the previous result.
        var fraction = latestPanelFraction.value
        // An upward drag of 100 px in a 1000 px container moves 0.5 to 0.6. The fraction stays
        // between 0.34 and 0.9.
        scope.detectVerticalDragGestures(
            // Each drag starts from the latest known panel fraction.
            onDragStart = {
                fraction = latestPanelFraction.value
            },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                fraction = (fraction - dragAmount / containerHeightPx).coerceIn(0.34f, 0.9f)
                updatePanelFraction(onPanelFractionChange, currentPanelFraction, fraction)
            },
        )
    }
}
