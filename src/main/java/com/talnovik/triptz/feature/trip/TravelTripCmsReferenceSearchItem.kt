/*
 * Holds one search result that refers to CMS content; only the id, title and source scope are
 * required.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills in null for any optional field that is absent from the input.
 */
@Serializable
data class TravelTripCmsReferenceSearchItem(
    val cmsContentId: String,
    val title: String,
    val summary: String? = null,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    val publishedAtUtc: String? = null,
    val sourceScope: String,
)
