/*
 * Serializable body referring to CMS content by its required id; the other fields become null when
 * omitted.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class CreateTravelTripCmsReferenceRequest(
    val cmsContentId: String,
    val remark: String? = null,
    val extractedAddress: String? = null,
    val extractedOpenHours: String? = null,
)
