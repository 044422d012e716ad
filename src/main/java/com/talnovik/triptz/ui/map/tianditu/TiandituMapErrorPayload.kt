/*
 * Serializable error message with a code, text, retry flag and optional request id.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituMapErrorPayload(
    val code: String,
    val message: String,
    val retryable: Boolean,
    val requestId: String? = null,
) : TiandituMapPayload {
    /**
     * Only the retry flag is printed as is.
     */
    override fun toString(): String =
        "TiandituMapErrorPayload(code=<redacted>, message=<redacted>, retryable=$retryable, requestId=<redacted>)"
}
