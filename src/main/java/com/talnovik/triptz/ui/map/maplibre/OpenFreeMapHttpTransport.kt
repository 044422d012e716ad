/*
 * Fetches a URL under a compressed-byte limit, reporting bytes to a callback.
 */
package com.talnovik.triptz.ui.map.maplibre

import java.io.Closeable
import java.io.IOException

internal interface OpenFreeMapHttpTransport : Closeable {
    @Throws(IOException::class)
    fun execute(
        url: String,
        maximumCompressedBytes: Int,
        consumeCompressedBytes: (Int) -> Boolean,
    ): OpenFreeMapHttpResponse

    /**
     * The default close does nothing, so a transport need not override it.
     */
    override fun close() {}
}
