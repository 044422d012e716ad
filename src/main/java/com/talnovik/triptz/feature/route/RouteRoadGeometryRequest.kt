/*
 * Converts route map points into Tianditu request points by projecting each one into the Tianditu
 * coordinate reference and dropping consecutive duplicates.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateProjector
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.core.map.tianditu.TiandituServicePoint
import com.talnovik.triptz.ui.map.RouteMapPoint

internal fun routeRoadGeometryTiandituRequestPoints(
    routePoints: List<RouteMapPoint>,
): List<TiandituServicePoint>? {
    val servicePoints = ArrayList<TiandituServicePoint>(routePoints.size)
    for (point in routePoints) {
        // A point that cannot be projected makes the whole conversion return null instead of a
        // partial list.
        val projectedPoint = RouteCoordinateProjector.projectForRouteMapDisplay(
            RouteCoordinate(point.longitude, point.latitude, point.coordinateReference),
            RouteCoordinateReference.Tianditu,
        ) ?: return null
        val servicePoint = TiandituServicePoint(
            longitude = projectedPoint.longitude,
            latitude = projectedPoint.latitude,
            coordinateReference = projectedPoint.reference,
        )
        // Points that project to the same service point back to back are kept once, so A, A, B
        // becomes A, B.
        if (servicePoints.lastOrNull() != servicePoint) {
            servicePoints += servicePoint
        }
    }
    return servicePoints
}
