/*
 * Serializable option record in which colorHex may be omitted during decoding and then becomes
 * null.
 */
package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

@Serializable
data class TravelLocationTypeOption(
    val id: String,
    val code: String,
    val name: String,
    val iconKey: String,
    val colorHex: String? = null,
    val builtIn: Boolean,
)
