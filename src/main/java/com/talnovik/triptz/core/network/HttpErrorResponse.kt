/*
 * Decodes an error body whose code and message default to null when absent.
 */
package com.talnovik.triptz.core.network

import kotlinx.serialization.Serializable

@Serializable
data class HttpErrorResponse(
    val code: Int? = null,
    val message: String? = null,
)
