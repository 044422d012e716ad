package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Keeps the stored FAB offset inside the allowed range, falling back to the default when unset.
internal class TripWorkbenchScreenTripWorkbenchCollaborationFabClosure1x1x1(
    private val defaultOffsetYPx: Float,
    private val minOffsetYPx: Float,
    private val maxOffsetYPx: Float,
    private val fabOffsetYPx: MutableState<Float?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs as a suspend block with the scope unused, so an offset saved under older bounds is
     * pulled back inside before use.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // An unset offset becomes the default first, so null never survives this step; coerceIn
        // throws if min exceeds max.
        fabOffsetYPx.value = (fabOffsetYPx.value ?: defaultOffsetYPx)
            .coerceIn(minOffsetYPx, maxOffsetYPx)
    }
}
