/*
 * Runtime exception carrying an error category, a retry flag and an optional provider code;
 * toString leaves out the message and provider code value.
 */
package com.talnovik.triptz.core.map.tianditu

class TiandituServiceException(
    val code: TiandituServiceErrorCode,
    val retryable: Boolean,
    val providerCode: String? = null,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {
    override fun toString(): String =
        "TiandituServiceException(code=$code, retryable=$retryable, hasProviderCode=${providerCode != null})"
}
