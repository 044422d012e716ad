package com.talnovik.triptz.feature.update

/**
 * Example: 512 of 2048 bytes gives 0.25; loaded above total clamps to 1.
 */
data class AppUpdateDownloadProgress(
    val loadedBytes: Long,
    val totalBytes: Long?,
) {
    // Null when the total size is unknown or not positive.
    val fraction: Float? = totalBytes
        ?.takeIf { it > 0L }
        ?.let { total -> (loadedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f) }
}
