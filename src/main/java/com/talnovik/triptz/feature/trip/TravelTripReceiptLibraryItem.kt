/*
 * Holds one receipt file record that kotlinx.serialization can read and write; remark and
 * accessUrl fall back to null when their keys are missing.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripReceiptLibraryItem(
    val fileId: String,
    val originalFileName: String,
    val contentType: String,
    val size: Long,
    val createdAt: String,
    val remark: String? = null,
    val accessUrl: String? = null,
)
