/*
 * Returns a suspend block that plays a one-shot highlight pulse on a read-only card. When
 * highlight is false, progress is reset to 0. When it is true, progress climbs to 1 in 220 ms and
 * then eases back to 0 in 420 ms.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal fun TripBudgetBillingScreenTripBudgetLineReadonlyCardClosure1x1(
    highlight: Boolean,
    pulseProgress: Animatable<Float, AnimationVector1D>,
): suspend CoroutineScope.() -> Unit = {
    if (!highlight) {
        pulseProgress.snapTo(0f)
    } else {
        // Restarting at 0 keeps the rise a full 0-to-1 sweep even if progress was mid-way.
        pulseProgress.snapTo(0f)
        pulseProgress.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = 220))
        pulseProgress.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 420))
    }
}
