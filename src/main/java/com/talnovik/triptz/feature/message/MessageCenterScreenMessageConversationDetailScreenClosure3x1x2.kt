/*
 * Turns a stream of at-top flags into load-more calls: onLoadMore fires once when the flag turns
 * true, and again only after a false resets the latch.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class MessageCenterScreenMessageConversationDetailScreenClosure3x1x2(
    private val onLoadMore: () -> Unit,
    private val hasRequestedHistoryAtTop: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            hasRequestedHistoryAtTop.value = false
        } else if (!hasRequestedHistoryAtTop.value) {
            // For true, true, false, true this branch runs twice.
            hasRequestedHistoryAtTop.value = true
            onLoadMore()
        }
    }

}
