/*
 * Throws like requireData on any non-zero code, ignoring data.
 */
package com.talnovik.triptz.core.network

fun ApiResponse<*>.requireSuccess() {
    if (!isSuccess) {
        if (code == 401) throw SessionExpiredException()
        throw ApiException(code, message)
    }
}
