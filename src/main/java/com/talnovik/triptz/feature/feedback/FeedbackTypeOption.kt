/*
 * A serializable feedback type option whose color and sort take their defaults when absent from
 * the input.
 */
package com.talnovik.triptz.feature.feedback

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackTypeOption(
    val code: String,
    val name: String,
    val color: String? = null,
    val sort: Int = 0
)
