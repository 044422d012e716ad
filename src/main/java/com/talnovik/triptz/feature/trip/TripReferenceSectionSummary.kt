/*
 * Bundles the preformatted texts that summarize one reference section.
 */
package com.talnovik.triptz.feature.trip

internal data class TripReferenceSectionSummary(
    val countLabel: String,
    val headline: String,
    val detail: String,
)
