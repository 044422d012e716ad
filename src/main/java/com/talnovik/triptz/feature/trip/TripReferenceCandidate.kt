/*
 * Holds one trip reference candidate: ids, display text and icon, plus an optional link, cover,
 * remark, extracted address and opening hours, all defaulting to null when omitted.
 */
package com.talnovik.triptz.feature.trip

import com.talnovik.triptz.ui.brand.TriptzIconSource

data class TripReferenceCandidate(
    val id: String,
    val sourceId: String,
    val linkedReferenceId: String? = null,
    val title: String,
    val detail: String,
    val meta: String,
    val icon: TriptzIconSource,
    val coverUrl: String? = null,
    val remark: String? = null,
    val extractedAddress: String? = null,
    val extractedOpenHours: String? = null,
)
