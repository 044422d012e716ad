/*
 * Checks that a route editor re-read after saving matches the save request, and throws
 * IllegalStateException on the first mismatch. Locations are paired by id after comparing the two
 * sets. Each pair is then compared on coordinate reference, POI id, provider origin and
 * coordinates. The three private helpers normalize text first, so differences only in spacing or
 * emptiness do not count.
 */
package com.talnovik.triptz.feature.route

import kotlin.math.abs

internal fun validateEditorReadback(
    request: SaveTravelRouteEditorRequest,
    reloaded: TravelRouteEditor,
    coordinateTolerance: Double = 1.0e-7
) {
    // The tiny extra margin keeps a difference that equals the tolerance (default 1e-7 degrees)
    // from failing through floating-point rounding.
    val tolerance = coordinateTolerance + 1.0e-12
    val reloadedById = reloaded.locations.associateBy { it.id }
    val requestedIds = request.locations.map { it.id }.toSet()

    // The size check catches duplicate ids that associateBy and toSet would collapse: request [a,
    // b] against reloaded [a, a, b] has equal id sets but sizes 2 and 3.
    if (request.locations.size != reloaded.locations.size ||
        reloadedById.keys != requestedIds
    ) {
        error("路线保存回读地点集合不一致，当前修改仍未同步")
    }

    request.locations.forEach { requested ->
        val actual = reloadedById[requested.id]
            ?: error("路线保存回读缺少地点，当前修改仍未同步")
        val expectedCoordinateReference = normalizeCoordinateReference(requested.coordinateReference)
        val actualCoordinateReference = normalizeCoordinateReference(actual.coordinateReference)
        val expectedSource = normalizeProviderSource(requested.providerSource)
        val expectedAdminCode = normalizeOptionalText(requested.adminCode)
        // A provider source or admin code on the request counts as a provider origin, and that
        // turns on the WGS84 requirement below.
        val hasExpectedOrigin = expectedSource != null || expectedAdminCode != null
        val coordinateReferenceMatches = expectedCoordinateReference == actualCoordinateReference
        val poiMatches = normalizeOptionalText(requested.poiId) == normalizeOptionalText(actual.poiId)
        val originMatches =
            expectedSource == normalizeProviderSource(actual.providerSource) &&
                expectedAdminCode == normalizeOptionalText(actual.adminCode)
        val actualLongitude = actual.longitude
        val actualLatitude = actual.latitude
        // A null, NaN or infinite reloaded coordinate fails, because NaN also fails the MAX_VALUE
        // comparison.
        val coordinatesMatch =
            actualLongitude != null &&
                actualLatitude != null &&
                abs(actualLongitude) <= Double.MAX_VALUE &&
                abs(actualLatitude) <= Double.MAX_VALUE &&
                !(abs(requested.longitude - actualLongitude) > tolerance) &&
                !(abs(requested.latitude - actualLatitude) > tolerance)
        // A location with a provider origin must be stored and read back as WGS84
        val gcj02LocationRemainsUnknown =
            hasExpectedOrigin &&
                (expectedCoordinateReference != "wgs84" || actualCoordinateReference != "wgs84")

        // Every check shares one error message, so the exception does not say which field
        // differed.
        if (!coordinateReferenceMatches ||
            !poiMatches ||
            !originMatches ||
            !coordinatesMatch ||
            gcj02LocationRemainsUnknown
        ) {
            error("路线地点来源或坐标回读不一致，当前修改仍未同步")
        }
    }
}

private fun normalizeCoordinateReference(value: String?): String {
    // Null or blank becomes "unknown", so those compare equal, but a location with an origin then
    // fails the WGS84 check.
    return value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: "unknown"
}

private fun normalizeProviderSource(value: String?): String? {
    return value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
}

private fun normalizeOptionalText(value: String?): String? {
    return value?.trim()?.takeIf { it.isNotEmpty() }
}
