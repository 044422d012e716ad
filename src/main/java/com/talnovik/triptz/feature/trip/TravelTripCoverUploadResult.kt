/*
 * Serializable cover-upload result: fileId is required, and url defaults to null when absent.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripCoverUploadResult(
    val fileId: String,
    val url: String? = null,
)
