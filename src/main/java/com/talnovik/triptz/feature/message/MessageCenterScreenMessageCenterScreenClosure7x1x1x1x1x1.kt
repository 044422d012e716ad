/*
 * Maps each realtime connection status it receives onto three shared states: connected, polling
 * degraded, and a refresh counter. The two flags are always set to opposite values.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class MessageCenterScreenMessageCenterScreenClosure7x1x1x1x1x1(
    private val realtimeConnected: MutableState<Boolean>,
    private val pollingDegraded: MutableState<Boolean>,
    private val realtimeRefreshNonce: MutableState<Int>,
) : FlowCollector<Boolean> {
    
    override suspend fun emit(connected: Boolean) {
        realtimeConnected.value = connected
        pollingDegraded.value = !connected
        // Only a connected status raises the counter, for example from 2 to 3. A disconnect leaves
        // it unchanged.
        if (connected) {
            realtimeRefreshNonce.value = realtimeRefreshNonce.value + 1
        }
    }
}
