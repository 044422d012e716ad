/*
 * Default totals: 4,096 requests, 256 MiB compressed and 512 MiB decoded bytes.
 */
package com.talnovik.triptz.ui.map.maplibre

data class OpenFreeMapResourceLimits(
    val maximumRequests: Int = 4_096,
    val maximumTotalCompressedBytes: Long = 256 * 1024 * 1024,
    val maximumTotalDecodedBytes: Long = 512 * 1024 * 1024,
)
