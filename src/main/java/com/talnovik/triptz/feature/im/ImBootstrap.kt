/*
 * Holds the IM transport, polling, reconnect, debounce and text-length settings, decoded from the
 * bootstrap response.
 */
package com.talnovik.triptz.feature.im

import kotlinx.serialization.Serializable

/**
 * Only hubPath and supportsImageMessages may be missing from the JSON, and decoding fails if any
 * other key is absent.
 */
@Serializable
data class ImBootstrap(
    val providerType: Int,
    val transport: String,
    val hubPath: String? = null,
    val supportsIdempotentSend: Boolean,
    val pollingFallbackEnabled: Boolean,
    val textMaxLength: Int,
    val pollIntervalSeconds: Int,
    val pollMaxIntervalSeconds: Int,
    val reconnectBaseSeconds: Int,
    val reconnectMaxSeconds: Int,
    val eventDebounceMilliseconds: Int,
    val supportsImageMessages: Boolean = false
)
