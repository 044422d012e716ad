/*
 * Holds one trip reference entry as plain serializable data: three required strings and six
 * optional text fields.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * When decoding, id, cmsContentId and title must be present; the six optional fields may be
 * missing and then become null.
 */
@Serializable
data class TravelTripCmsReferenceItem(
    val id: String,
    val cmsContentId: String,
    val title: String,
    val summary: String? = null,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    val extractedAddress: String? = null,
    val extractedOpenHours: String? = null,
    val remark: String? = null,
)
