/*
 * Wraps a server reply where code 0 means success; requireData yields the data or throws.
 */
package com.talnovik.triptz.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse<T>(
    val code: Int = 0,
    val message: String = "success",
    val data: T? = null,
) {
    val isSuccess: Boolean get() = code == 0

    fun requireData(): T & Any {
        if (isSuccess) {
            // A success reply with null data still falls through to throwFailure.
            data?.let { return it }
        }
        throwFailure()
    }

    private fun throwFailure(): Nothing {
        if (code == 401) throw SessionExpiredException()
        throw ApiException(code, message)
    }
}
