/*
 * Contract for a realtime link that sends events to onEvent and reports closure, with an optional
 * cause, through onClosed.
 */
package com.talnovik.triptz.feature.im

interface ImRealtimeConnection {
  suspend fun connect(
    onEvent: (ImRealtimeEventPayload) -> Unit,
    onClosed: (Throwable?) -> Unit,
  )

  suspend fun disconnect()
}
