/*
 * Session contract: start it from an ImBootstrap, observe the connection state and events as
 * flows, then stop it.
 */
package com.talnovik.triptz.feature.im

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ImRealtimeSession {
  val isConnected: StateFlow<Boolean>
  val events: SharedFlow<ImRealtimeEventPayload>

  fun start(
    bootstrap: ImBootstrap,
  )

  suspend fun stop()
}
