/*
 * Captures a trip's editable fields together: name, both dates, budget as raw text, tags,
 * introduction, optional region code and join policy.
 */
package com.talnovik.triptz.feature.trip

import java.time.LocalDate

internal data class TripEditDraftSnapshot(
    val name: String,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val budget: String,
    val tags: List<String>,
    val introduction: String,
    val regionCode: String?,
    val joinPolicy: TripJoinPolicy
)
