/*
 * Keeps one SignalR hub connection alive in a background coroutine and republishes its events and
 * a connected flag as flows. start checks the bootstrap, resolves the hub URL and launches a loop:
 * build a connection, connect, wait for onClosed, tear down, back off, repeat. stop cancels that
 * loop under the same lock and disconnects whatever connection is current.
 */
package com.talnovik.triptz.feature.im

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class SignalRImRealtimeSession(
    private val apiBaseUrl: String,
    private val accessTokenProvider: () -> String?,
    private val connectionFactory: (String, () -> String?) -> ImRealtimeConnection = { url, tokenProvider ->
        SignalRImRealtimeConnection(hubUrl = url, accessTokenProvider = tokenProvider)
    },
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ImRealtimeSession {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutableConnectionState = MutableStateFlow(false)
    // The 64 extra slots let tryEmit buffer events for slow subscribers; an event that arrives
    // when the buffer is full or nobody is collecting is dropped, so the connection callback never
    // suspends.
    private val mutableEvents = MutableSharedFlow<ImRealtimeEventPayload>(extraBufferCapacity = 64)
    // Holds the live connection so stop can disconnect it directly, not only through loop
    // cancellation.
    private val activeConnection = AtomicReference<ImRealtimeConnection?>(null)
    private var connectionJob: Job? = null

    override val isConnected: StateFlow<Boolean> = mutableConnectionState.asStateFlow()
    override val events: SharedFlow<ImRealtimeEventPayload> = mutableEvents.asSharedFlow()

    @Synchronized
    override fun start(bootstrap: ImBootstrap) {
        // Returns without doing anything if a loop is already running or the transport is not
        // SignalR; a blank hubPath or an unresolvable URL also returns silently.
        if (connectionJob?.isActive == true || !bootstrap.transport.equals("SignalR", ignoreCase = true)) {
            return
        }
        val hubPath = bootstrap.hubPath?.takeIf { it.isNotBlank() } ?: return
        val hubUrl = runCatching { resolveImHubUrl(apiBaseUrl, hubPath) }
            .getOrElse { return }
        connectionJob = scope.launch {
            var failureCount = 0
            while (isActive) {
                val disconnected = CompletableDeferred<Throwable?>()
                val connection = connectionFactory(hubUrl, accessTokenProvider)
                activeConnection.set(connection)
                // Catches connect failures and the CancellationException that await throws on
                // stop, so cleanup below still runs in both cases.
                runCatching {
                    connection.connect(
                        onEvent = { payload -> mutableEvents.tryEmit(payload) },
                        onClosed = { cause -> disconnected.complete(cause) },
                    )
                    // Reset only after a successful connect, so the delay keeps growing across
                    // consecutive failed attempts.
                    failureCount = 0
                    mutableConnectionState.value = true
                    disconnected.await()
                }
                // compareAndSet clears the slot only if stop has not already taken the connection.
                activeConnection.compareAndSet(connection, null)
                connection.disconnect()
                // After cancellation it exits without delaying; stop resets the connected flag
                // itself.
                if (!isActive) {
                    return@launch
                }
                mutableConnectionState.value = false
                failureCount += 1
                delay(
                    exponentialBackoffSeconds(
                        baseSeconds = bootstrap.reconnectBaseSeconds,
                        maxSeconds = bootstrap.reconnectMaxSeconds,
                        failureCount = failureCount,
                    ) * 1000L,
                )
            }
        }
    }

    override suspend fun stop() {
        // The job is taken and cleared under the lock that start uses.
        val job = synchronized(this) {
            connectionJob.also { connectionJob = null }
        }
        job?.cancelAndJoin()
        activeConnection.getAndSet(null)?.disconnect()
        mutableConnectionState.value = false
    }
}
