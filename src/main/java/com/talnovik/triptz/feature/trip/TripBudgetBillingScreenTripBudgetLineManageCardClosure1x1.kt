/*
 * Returns a suspend block that drives a card's pulse from a flag. When the flag is off, progress
 * is held at 0; when it is on, progress rises to 1 over 220 ms and then falls back to 0 over 420
 * ms.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal fun TripBudgetBillingScreenTripBudgetLineManageCardClosure1x1(
    pulse: Boolean,
    pulseProgress: Animatable<Float, AnimationVector1D>,
): suspend CoroutineScope.() -> Unit = {
    if (!pulse) {
        pulseProgress.snapTo(0f)
    } else {
        // Snapping first makes a new pulse start from 0 whatever value an earlier run left behind.
        pulseProgress.snapTo(0f)
        pulseProgress.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = 220))
        pulseProgress.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 420))
    }
}
