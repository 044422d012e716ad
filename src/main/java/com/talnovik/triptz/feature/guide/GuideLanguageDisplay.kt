/*
 * A serializable pairing of a language code with its display label.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideLanguageDisplay(
    val code: String,
    val label: String
)
