/*
 * Pairs an integer visibility value with its display label and detail text.
 */
package com.talnovik.triptz.feature.content

internal data class ContentVisibilityOption(
    val value: Int,
    val label: String,
    val detail: String,
)
