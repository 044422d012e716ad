/*
 * begin issues increasing nonces, and isCurrent tells whether a nonce is still the latest one
 * issued.
 */
package com.talnovik.triptz.feature.route

internal class RouteRoadGeometryRequestGate {
    @Volatile
    private var latestNonce: Int = 0

    fun begin(): Int {
        latestNonce += 1
        return latestNonce
    }

    fun isCurrent(nonce: Int): Boolean = nonce == latestNonce
}
