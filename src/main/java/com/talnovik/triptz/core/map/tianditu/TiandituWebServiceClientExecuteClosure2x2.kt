/*
 * OkHttp callback that completes a suspended call with the response text or a
 * TiandituServiceException, using the client's helpers to build each exception. Responses are
 * checked in order for a provider error, a missing body, then size, and only a body within 1 MiB
 * is read as UTF-8.
 */
package com.talnovik.triptz.core.map.tianditu

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class TiandituWebServiceClientExecuteClosure2x2 internal constructor(
    private val continuation: CancellableContinuation<String>,
    private val client: TiandituWebServiceClient,
) : Callback {
    override fun onFailure(call: Call, error: IOException) {
        // Skips resuming once the continuation has been cancelled or already completed.
        if (!continuation.isActive) return
        continuation.resumeWithException(with(client) { error.toSafeServiceException() })
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every return below.
        response.use { completedResponse ->
            if (!continuation.isActive) return
            val providerCode = with(client) { completedResponse.providerCodeOrNull() }
            // Provider error mapping runs before the body checks, so an error reply is reported
            // even when its body is missing or oversized.
            with(client) { completedResponse.toServiceExceptionOrNull(providerCode) }?.let {
                continuation.resumeWithException(it)
                return
            }
            val body = completedResponse.body
            if (body == null) {
                continuation.resumeWithException(client.malformedResponse())
                return
            }
            // Bodies are capped at 1 MiB.
            if (body.contentLength() > 1_048_576L) {
                continuation.resumeWithException(client.responseTooLarge())
                return
            }
            val source = body.source()
            // Buffering one byte past the cap tells whether the body exceeds it.
            runCatching { source.request(1_048_577L) }
                .onSuccess { exceededLimit ->
                    if (exceededLimit || source.buffer.size > 1_048_576L) {
                        continuation.resumeWithException(client.responseTooLarge())
                        return
                    }
                    // Reads a clone, so the source buffer itself is left unconsumed.
                    continuation.resume(source.buffer.clone().readUtf8())
                }
                .onFailure { error ->
                    continuation.resumeWithException(
                        with(client) { (error as? IOException ?: IOException()).toSafeServiceException() },
                    )
                }
        }
    }
}
