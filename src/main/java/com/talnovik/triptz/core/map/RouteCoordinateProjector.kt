/*
 * Validates coordinates and relabels them with a target reference without changing their numbers;
 * no conversion between references is performed. projectForRouteMapDisplay serves the map view and
 * limits both references to Tianditu or WGS84 within the Web Mercator latitude bound. project
 * accepts any valid latitude and passes a point through only when its reference already equals the
 * target.
 */
package com.talnovik.triptz.core.map

object RouteCoordinateProjector {
    fun projectForRouteMapDisplay(
        coordinate: RouteCoordinate,
        targetReference: RouteCoordinateReference,
    ): RouteCoordinate? {
        // Latitude 86.0 fails here, though project would accept it.
        if (
            !coordinate.longitude.isFinite() ||
            coordinate.longitude !in -180.0..180.0 ||
            !coordinate.latitude.isFinite() ||
            coordinate.latitude !in RouteMapDisplayLatitudeRange ||
            coordinate.reference !in RouteMapDisplayReferences ||
            targetReference !in RouteMapDisplayReferences
        ) {
            return null
        }

        return RouteCoordinate(
            longitude = coordinate.longitude,
            latitude = coordinate.latitude,
            reference = targetReference,
        )
    }

    /**
     * Passes the enum's wire value so that both overloads share the parsing below.
     */
    fun project(
        coordinate: RouteCoordinate,
        targetReference: RouteCoordinateReference,
        allowUnknownAsGcj02: Boolean = false,
    ): RouteCoordinate? =
        project(
            longitude = coordinate.longitude,
            latitude = coordinate.latitude,
            sourceReference = coordinate.reference.wireValue,
            targetReference = targetReference,
            allowUnknownAsGcj02 = allowUnknownAsGcj02,
        )

    fun project(
        longitude: Double,
        latitude: Double,
        sourceReference: String?,
        targetReference: RouteCoordinateReference,
        allowUnknownAsGcj02: Boolean = false,
    ): RouteCoordinate? {
        if (
            !longitude.isFinite() ||
            longitude !in -180.0..180.0 ||
            !latitude.isFinite() ||
            latitude !in -90.0..90.0
        ) {
            return null
        }

        // A null, blank or unrecognized string parses as Unknown.
        val source = RouteCoordinateReference.fromWireValue(sourceReference)
        if (source != RouteCoordinateReference.Unknown) {
            // Known but different references give null, so "gcj02" projected to Wgs84 yields no
            // coordinate.
            return if (source == targetReference) {
                RouteCoordinate(
                    longitude = longitude,
                    latitude = latitude,
                    reference = targetReference,
                )
            } else {
                null
            }
        }

        // An Unknown source is kept only when the caller opts to treat it as GCJ-02 and also asks
        // for Gcj02; even a target of Unknown returns null.
        return if (allowUnknownAsGcj02 && targetReference == RouteCoordinateReference.Gcj02) {
            RouteCoordinate(
                longitude = longitude,
                latitude = latitude,
                reference = RouteCoordinateReference.Gcj02,
            )
        } else {
            null
        }
    }

    // Latitude bound of the Web Mercator display projection.
    private const val WEB_MERCATOR_LATITUDE_LIMIT = 85.051129

    private val RouteMapDisplayReferences = setOf(RouteCoordinateReference.Tianditu, RouteCoordinateReference.Wgs84)

    private val RouteMapDisplayLatitudeRange = -WEB_MERCATOR_LATITUDE_LIMIT..WEB_MERCATOR_LATITUDE_LIMIT
}
