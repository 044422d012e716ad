/*
 * Serializable update payload whose three fields are all optional and default to null when
 * omitted.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTravelTripCmsReferenceRequest(
    val remark: String? = null,
    val extractedAddress: String? = null,
    val extractedOpenHours: String? = null,
)
