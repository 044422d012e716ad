/*
 * Function object that forwards a message to the repository's invalid, so each call throws
 * InvalidRequest.
 */
package com.talnovik.triptz.core.map.place

internal class RouteMapPlaceRepositoryValidateItemFailClosure2(
    private val receiver: RouteMapPlaceRepository,
) : (String) -> Nothing {
    override fun invoke(message: String): Nothing {
        return with(receiver) { invalid(message) }
    }
}
