/*
 * Lazy list item that shows the captured inline error message. Retrying bumps refreshNonceState by
 * one. The item scope parameter goes unused.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MessageCenterScreenMessageCenterScreenClosure34x1x5x3x1x1(
    private val selectedInlineErrorMessage: String,
    private val refreshNonceState: MutableState<Int>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        MessageInlineListError(
            selectedInlineErrorMessage,
            { refreshNonceState.value++ }
        )
    }
}
