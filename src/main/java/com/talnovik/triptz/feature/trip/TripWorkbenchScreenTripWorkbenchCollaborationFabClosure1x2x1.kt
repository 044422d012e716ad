/*
 * Pointer-input handler that listens for taps on its element and sets the expanded state to false
 * on every tap, collapsing the menu.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TripWorkbenchScreenTripWorkbenchCollaborationFabClosure1x2x1(
    private val expanded: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { expanded.value = false })
    }
}
