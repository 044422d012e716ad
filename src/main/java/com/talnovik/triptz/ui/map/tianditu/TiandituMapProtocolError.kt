/*
 * Describes a map protocol error; retryable defaults to false and requestId to null, and toString
 * reveals only retryable.
 */
package com.talnovik.triptz.ui.map.tianditu

data class TiandituMapProtocolError(
    val code: String,
    val message: String,
    val retryable: Boolean = false,
    val requestId: String? = null,
) {
    override fun toString(): String =
        "TiandituMapProtocolError(code=<redacted>, message=<redacted>, retryable=$retryable, requestId=<redacted>)"

}
