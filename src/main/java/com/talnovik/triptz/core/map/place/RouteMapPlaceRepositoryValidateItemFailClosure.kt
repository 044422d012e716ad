/*
 * Function object that forwards a message to the repository's invalidResponse, so each call throws
 * InvalidResponse.
 */
package com.talnovik.triptz.core.map.place

internal class RouteMapPlaceRepositoryValidateItemFailClosure(
    private val receiver: RouteMapPlaceRepository,
) : (String) -> Nothing {
    override fun invoke(message: String): Nothing {
        return with(receiver) { invalidResponse(message) }
    }
}
