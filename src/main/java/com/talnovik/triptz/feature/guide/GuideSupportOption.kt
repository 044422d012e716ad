/*
 * A language option for the guide forms: its code and display name.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideSupportOption(
    val code: String,
    val displayName: String,
)
