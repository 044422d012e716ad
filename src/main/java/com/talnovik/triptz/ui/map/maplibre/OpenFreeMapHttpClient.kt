/*
 * Builds the OkHttp client for map resource fetches, plus a reader that copies a response stream
 * into memory under a per-resource cap and a shared byte budget.
 */
package com.talnovik.triptz.ui.map.maplibre

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * No redirects, no retries and no cookies: every URL the WebView asks for has been checked, and a
 * redirect would lead to one that was not.
 */
internal fun createOpenFreeMapHttpClient(dispatcher: Dispatcher): OkHttpClient =
    OkHttpClient.Builder()
        .dispatcher(dispatcher)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

/**
 * Reads the body in chunks; stops with an IOException once more than maximumCompressedBytes arrive
 * or consumeCompressedBytes refuses a chunk.
 */
@Throws(IOException::class)
internal fun readBounded(
    input: InputStream,
    maximumCompressedBytes: Int,
    consumeCompressedBytes: (Int) -> Boolean,
): ByteArray {
    val output = ByteArrayOutputStream()
    // Data is read in 8 KiB chunks. Each chunk is checked before it is written, so the output
    // never exceeds maximumCompressedBytes.
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // A zero-byte read is retried rather than treated as the end of the stream.
        if (read == 0) continue
        // The size check runs before the budget callback, so an oversized chunk is never charged.
        // For example, with a cap of 10000, 8192 bytes already buffered and 2000 more read, 10192
        // > 10000 throws.
        if (output.size() + read > maximumCompressedBytes) throw IOException("OpenFreeMap resource too large")
        // A chunk the callback accepts stays charged even if a later read fails.
        if (!consumeCompressedBytes(read)) throw IOException("OpenFreeMap byte budget exhausted")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
