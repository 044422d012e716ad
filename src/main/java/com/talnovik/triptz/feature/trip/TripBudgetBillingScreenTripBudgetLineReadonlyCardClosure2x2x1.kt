/*
 * Returns a pointer-input block for a read-only card in which taps do nothing. A long press plays
 * haptic feedback and reports a context-menu anchor at the press point in window coordinates. The
 * block reads cardTopLeftInWindow at press time, so the caller must keep that state updated with
 * the card's window position.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntOffset

/**
 * Example: with the card at (100, 300) and a press at (12.5, 40.7), the anchor is (112, 340),
 * because toInt truncates the fraction.
 */
internal fun TripBudgetBillingScreenTripBudgetLineReadonlyCardClosure2x2x1(
    haptic: HapticFeedback,
    onLongPress: (TripContextMenuAnchor) -> Unit,
    cardTopLeftInWindow: MutableState<Offset>,
): suspend PointerInputScope.() -> Unit = {
    detectTapGestures(
        onLongPress = { offset ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // Long-press position translated from card-local to window coordinates.
            val base = cardTopLeftInWindow.value
            onLongPress(
                TripContextMenuAnchor(
                    IntOffset(
                        x = (base.x + offset.x).toInt(),
                        y = (base.y + offset.y).toInt(),
                    ),
                ),
            )
        },
        onTap = {},
    )
}
