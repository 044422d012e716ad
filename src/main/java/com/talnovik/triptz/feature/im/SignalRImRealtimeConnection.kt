/*
 * Adapts a SignalR hub connection to ImRealtimeConnection. A null or blank token from the provider
 * fails the token request with IllegalStateException. connect registers the im-event and close
 * callbacks first, then blocks an IO thread until the hub starts. disconnect stops the hub and
 * discards any error.
 */
package com.talnovik.triptz.feature.im

import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class SignalRImRealtimeConnection(
    hubUrl: String,
    accessTokenProvider: () -> String?,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ImRealtimeConnection {
    private val hubConnection: HubConnection = HubConnectionBuilder.create(hubUrl)
        .withAccessTokenProvider(
            Single.defer {
                accessTokenProvider()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Single.just(it) }
                    ?: Single.error(IllegalStateException("登录状态已失效"))
            }
        )
        .build()

    override suspend fun connect(
        onEvent: (ImRealtimeEventPayload) -> Unit,
        onClosed: (Throwable?) -> Unit
    ) {
        hubConnection.on(
            "im-event",
            { payload ->
                onEvent(payload)
            },
            ImRealtimeEventPayload::class.java
        )
        hubConnection.onClosed { error ->
            onClosed(error)
        }
        // Starting blocks, so it runs on the IO dispatcher, and a failed start throws out of
        // connect.
        withContext(ioDispatcher) {
            hubConnection.start().blockingAwait()
        }
    }

    override suspend fun disconnect() {
        // NonCancellable: the teardown also runs when the caller's coroutine is already cancelled.
        withContext(ioDispatcher + NonCancellable) {
            // Any stop failure is swallowed, so disconnect does not throw from stop.
            runCatching {
                hubConnection.stop().blockingAwait()
            }
        }
    }
}
