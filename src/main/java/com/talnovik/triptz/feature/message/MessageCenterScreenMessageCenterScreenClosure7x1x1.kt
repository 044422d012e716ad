/*
 * Keeps a realtime session running for as long as the calling coroutine lives. Connection-state
 * values go to a separate collector that holds all three state holders, and each incoming event
 * bumps a refresh counter. The session is then started with the given config, and a failed start
 * only marks polling as degraded. The session is stopped and marked disconnected on normal exit,
 * cancellation or failure.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.feature.im.ImBootstrap
import com.talnovik.triptz.feature.im.ImRealtimeSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MessageCenterScreenMessageCenterScreenClosure7x1x1(
    private val session: ImRealtimeSession,
    private val realtimeConnected: MutableState<Boolean>,
    private val pollingDegraded: MutableState<Boolean>,
    private val realtimeRefreshNonce: MutableState<Int>,
    private val config: ImBootstrap
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            coroutineScope {
                // UNDISPATCHED runs each collector right away until its first suspension, so both
                // are subscribed before session.start below runs.
                launch(start = CoroutineStart.UNDISPATCHED) {
                    session.isConnected.collect(
                        MessageCenterScreenMessageCenterScreenClosure7x1x1x1x1x1(
                            realtimeConnected,
                            pollingDegraded,
                            realtimeRefreshNonce
                        )
                    )
                }
                launch(start = CoroutineStart.UNDISPATCHED) {
                    session.events.collect {
                        // Each event raises the counter by one, so three events take it from 0 to
                        // 3 and readers see a new value for every event.
                        realtimeRefreshNonce.value += 1
                    }
                }
                // A failed start only switches to polling; the failure is not rethrown.
                val startResult = runCatching { session.start(config) }
                if (startResult.exceptionOrNull() != null) pollingDegraded.value = true
                startResult
            }
        } catch (error: Throwable) {
            // Leaving the screen cancels this coroutine; the stop still has to reach the hub.
            withContext(NonCancellable) { session.stop() }
            realtimeConnected.value = false
            throw error
        }
        // This is reached only after both collections have finished and start has returned.
        session.stop()
        realtimeConnected.value = false
    }
}
