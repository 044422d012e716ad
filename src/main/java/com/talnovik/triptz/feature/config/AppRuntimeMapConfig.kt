package com.talnovik.triptz.feature.config

import kotlinx.serialization.Serializable

/**
 * Serializable so it can be decoded from runtime config; toString echoes the provider only when it
 * is "amap".
 */
@Serializable
data class AppRuntimeMapConfig(
    val provider: String,
    val enabled: Boolean,
    val androidKey: String? = null,
) {
    // Only reports whether a key is configured, never the key itself.
    override fun toString(): String = "AppRuntimeMapConfig(" +
        "provider=${if (provider == "amap") provider else "unsupported"}, " +
        "enabled=$enabled, androidKeyConfigured=${!androidKey.isNullOrBlank()})"
}
