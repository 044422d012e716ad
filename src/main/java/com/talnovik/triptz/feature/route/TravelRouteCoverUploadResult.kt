/*
 * Serializable upload result with a required fileId and a url that defaults to null.
 */
package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

@Serializable
data class TravelRouteCoverUploadResult(
    val fileId: String,
    val url: String? = null,
)
