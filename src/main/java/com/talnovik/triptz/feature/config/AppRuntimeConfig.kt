/*
 * Serializable runtime settings holding map, compliance and an optional route map.
 */
package com.talnovik.triptz.feature.config

import kotlinx.serialization.Serializable

@Serializable
data class AppRuntimeConfig(
    val map: AppRuntimeMapConfig,
    val compliance: AppComplianceRuntimeConfig,
    val routeMap: RouteMapRuntimeConfig? = null,
) {
    /**
     * Prints compliance only as a fixed flag, never its contents.
     */
    override fun toString(): String {
        return "AppRuntimeConfig(map=$map, complianceConfigured=true, routeMap=$routeMap)"
    }
}
