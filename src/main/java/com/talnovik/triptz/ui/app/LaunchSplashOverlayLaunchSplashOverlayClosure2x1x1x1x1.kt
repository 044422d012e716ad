/*
 * A suspending function object that, when invoked, calls finishSplash with the captured finishing
 * flag, the visibility flag and the current finish callback, leaving the scope unused.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

internal class LaunchSplashOverlayLaunchSplashOverlayClosure2x1x1x1x1(
    private val isFinishing: MutableState<Boolean>,
    private val isVisible: MutableState<Boolean>,
    private val currentOnFinished: State<() -> Unit>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        finishSplash(isFinishing, isVisible, currentOnFinished)
    }
}
