/*
 * Holds one serializable option in a coded hierarchy: display text, nesting level, optional parent
 * code and leaf flag.
 */
package com.talnovik.triptz.feature.region

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without parentCode or fullName, because both default to null.
 */
@Serializable
data class OpenAdministrativeRegionOption(
    val value: String,
    val label: String,
    val code: String,
    val level: Int,
    val parentCode: String? = null,
    val isLeaf: Boolean,
    val fullName: String? = null,
)
