/*
 * Unchecked exception that tags failures with a RouteMapPlaceErrorCode.
 */
package com.talnovik.triptz.core.map.place

class RouteMapPlaceException(
    val errorCode: RouteMapPlaceErrorCode,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {
    /**
     * Shows only the code, leaving the message and cause out of this string.
     */
    override fun toString(): String {
        return "RouteMapPlaceException(code=$errorCode)"
    }
}
