package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Upload rules for the guide forms, one contract per upload slot.
 */
@Serializable
data class GuideUploadContracts(
    val contracts: List<GuideUploadContract> = emptyList(),
)

/** How many files one upload slot takes. */
@Serializable
data class GuideUploadContract(
    val slot: String,
    val maxFileCount: Int,
)
