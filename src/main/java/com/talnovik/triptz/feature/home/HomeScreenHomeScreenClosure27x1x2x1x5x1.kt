/*
 * A no-argument callback that passes the stored keyboard controller, which may be null, and the
 * focus manager to settleSearchInput each time it runs.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class HomeScreenHomeScreenClosure27x1x2x1x5x1(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : () -> Unit {
    override fun invoke() {
        settleSearchInput(keyboardController, focusManager)
    }
}
