/*
 * Wraps openLocationPicker as a function object that keeps the two picker state holders.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

internal class RouteEditorScreenRouteEditorScreenClosure16x14x1(
    private val pendingInsertTarget: MutableState<RouteInsertTarget?>,
    private val showPicker: MutableState<Boolean>,
) : (RouteInsertTarget) -> Unit {
    override fun invoke(target: RouteInsertTarget) {
        // Each call forwards the chosen insert target along with the same captured holders.
        openLocationPicker(
            pendingInsertTarget = pendingInsertTarget,
            showPicker = showPicker,
            target = target,
        )
    }
}
