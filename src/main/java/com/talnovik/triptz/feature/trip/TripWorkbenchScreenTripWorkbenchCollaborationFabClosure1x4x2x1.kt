/*
 * Long-press-then-drag handler that moves the FAB vertically. Starting a drag collapses the menu
 * and plays long-press haptics, and each drag step adds its vertical delta to the stored offset.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TripWorkbenchScreenTripWorkbenchCollaborationFabClosure1x4x2x1(
    private val hapticFeedback: HapticFeedback,
    private val expanded: MutableState<Boolean>,
    private val defaultOffsetYPx: Float,
    private val minOffsetYPx: Float,
    private val maxOffsetYPx: Float,
    private val fabOffsetYPx: MutableState<Float?>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // An unset offset starts from defaultOffsetYPx. For example, with default 300, range
        // 0..500 and dragAmount.y of -350, the result is -50, clamped to 0. Consuming each change
        // keeps parent elements from also handling the drag.
        scope.detectDragGesturesAfterLongPress(
            onDragStart = {
                expanded.value = false
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            },
            onDrag = { change, dragAmount ->
                change.consume()
                fabOffsetYPx.value = ((fabOffsetYPx.value ?: defaultOffsetYPx) + dragAmount.y)
                    .coerceIn(minOffsetYPx, maxOffsetYPx)
            },
        )
    }
}
