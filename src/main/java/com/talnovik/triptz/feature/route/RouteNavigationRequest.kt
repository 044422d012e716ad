/*
 * Pairs a destination name with the external map URIs offered for navigating there.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.map.external.ExternalMapUri

internal data class RouteNavigationRequest(
    val destinationName: String,
    val options: List<ExternalMapUri>,
)
