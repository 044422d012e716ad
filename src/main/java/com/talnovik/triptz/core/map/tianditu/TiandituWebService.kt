/*
 * Suspending contract for keyword search, reverse geocoding and driving routes, each taking the
 * API key alongside its request.
 */
package com.talnovik.triptz.core.map.tianditu

interface TiandituWebService {
    suspend fun search(
        apiKey: String,
        request: TiandituSearchRequest,
    ): TiandituSearchResult

    suspend fun reverseGeocode(
        apiKey: String,
        point: TiandituServicePoint,
    ): TiandituGeocodeResult

    suspend fun drivingRoute(
        apiKey: String,
        request: TiandituDrivingRouteRequest,
    ): TiandituDrivingRouteResult
}
