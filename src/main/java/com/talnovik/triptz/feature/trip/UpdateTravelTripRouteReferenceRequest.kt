/*
 * Request body holding one optional remark, which decodes to null when the field is absent.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTravelTripRouteReferenceRequest(
    val remark: String? = null,
)
