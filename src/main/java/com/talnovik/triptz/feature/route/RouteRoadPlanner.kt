/*
 * Plans a road route through the given stops by splitting them into overlapping batches, fetching
 * each batch's driving route from the web service and stitching the segments into one node list.
 * Successful batch results are cached by request, guarded by cacheLock, and kept only while the
 * api key and options are unchanged. Any invalid input, unanchored segment, broken join or
 * too-short result throws unavailableRoad(). The stitched nodes are finally reduced to map points
 * under the same timeout.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.map.RouteRoadPlanningOptions
import com.talnovik.triptz.core.map.tianditu.TiandituDrivingRouteRequest
import com.talnovik.triptz.core.map.tianditu.TiandituRouteTransportMode
import com.talnovik.triptz.core.map.tianditu.TiandituServicePoint
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.core.map.tianditu.roadStopAnchorIndices
import com.talnovik.triptz.ui.map.RouteMapPoint
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

class RouteRoadPlanner(private val service: TiandituWebService) {
    private val cacheLock = Any()
    private val successfulBatches = linkedMapOf<TiandituDrivingRouteRequest, List<TiandituServicePoint>>()
    private var previousApiKey: String? = null
    private var previousOptions: RouteRoadPlanningOptions? = null

    suspend fun plan(
        apiKey: String,
        stops: List<TiandituServicePoint>,
        transportMode: TiandituRouteTransportMode,
        options: RouteRoadPlanningOptions,
    ): List<RouteMapPoint> = withTimeout(options.requestTimeoutSeconds * 1_000L) {
        // Inputs outside the supported range fail before any request is made, e.g. a single stop
        // or more than maxStopCount stops.
        if (!options.isValid() || stops.size !in 2..options.maxStopCount) throw unavailableRoad()
        val requests = routeRoadRequestBatches(stops).map { batchStops ->
            TiandituDrivingRouteRequest(batchStops, transportMode, options.maxStopDistanceMeters)
        }
        synchronized(cacheLock) {
            coroutineContext.ensureActive()
            // Cached segments were fetched under the old key and options, so changing either drops
            // them all. Then retainAll keeps only batches the current plan still requests.
            val ownerChanged = apiKey != previousApiKey || options != previousOptions
            if (ownerChanged) successfulBatches.clear()
            previousApiKey = apiKey
            previousOptions = options
            successfulBatches.keys.retainAll(requests.toSet())
        }
        val fullRouteNodes = mutableListOf<TiandituServicePoint>()
        requests.forEach { request ->
            coroutineContext.ensureActive()
            val cached = synchronized(cacheLock) { successfulBatches[request] }
            val routeNodes = cached ?: run {
                val fetchedNodes = service.drivingRoute(apiKey, request).points
                coroutineContext.ensureActive()
                // A segment is cached only if the stops can be anchored within
                // maxStopDistanceMeters; otherwise it throws and nothing is stored.
                roadStopAnchorIndices(fetchedNodes, request.points, options.maxStopDistanceMeters) { coroutineContext.ensureActive() }
                    ?: throw unavailableRoad()
                synchronized(cacheLock) {
                    // Checking cancellation inside the lock keeps a cancelled plan from writing to
                    // the cache.
                    coroutineContext.ensureActive()
                    successfulBatches[request] = fetchedNodes
                }
                fetchedNodes
            }
            // Adjacent batches share a boundary stop, so each segment must start where the previous one ended.
            if (fullRouteNodes.isNotEmpty() && fullRouteNodes.last() != routeNodes.first()) throw unavailableRoad()
            // drop(1) removes the shared boundary node, so segments A…B and B…C join as A…B…C.
            fullRouteNodes += if (fullRouteNodes.isEmpty()) routeNodes else routeNodes.drop(1)
        }
        reduceRoadRouteGeometry(
            points = fullRouteNodes.map { point -> RouteMapPoint(point.longitude, point.latitude, point.coordinateReference) },
            expectedStops = stops.map { stop -> RouteMapPoint(stop.longitude, stop.latitude, stop.coordinateReference) },
            options = options,
        ) { coroutineContext.ensureActive() }.takeIf { points -> points.size >= 2 } ?: throw unavailableRoad()
    }
}
