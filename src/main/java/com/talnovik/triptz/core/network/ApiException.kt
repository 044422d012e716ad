package com.talnovik.triptz.core.network

/**
 * A failure envelope from the backend: [code] is the envelope's code and the message its text.
 */
class ApiException(
    val code: Int,
    message: String,
) : RuntimeException(message)
