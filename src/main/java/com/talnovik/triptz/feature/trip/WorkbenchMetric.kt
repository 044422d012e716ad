/*
 * Holds one metric's text fields and tag; conclusion and progress default to null.
 */
package com.talnovik.triptz.feature.trip

internal data class WorkbenchMetric(
    val title: String,
    val value: String,
    val detail: String,
    val testTag: String,
    val conclusion: String? = null,
    val progress: Float? = null,
)
