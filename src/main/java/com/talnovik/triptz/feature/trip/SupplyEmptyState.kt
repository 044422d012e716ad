/*
 * Holds the text, an optional action button and a filter flag for an empty supply view.
 */
package com.talnovik.triptz.feature.trip

internal data class SupplyEmptyState(
    val title: String,
    val detail: String,
    val actionTitle: String? = null,
    val actionTestTag: String? = null,
    val action: (() -> Unit)? = null,
    val isFilterEmpty: Boolean = false,
)
