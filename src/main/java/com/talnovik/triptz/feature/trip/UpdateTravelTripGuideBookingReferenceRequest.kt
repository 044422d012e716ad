/*
 * Serializable holder of one optional remark; an absent field decodes as null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTravelTripGuideBookingReferenceRequest(
    val remark: String? = null
)
