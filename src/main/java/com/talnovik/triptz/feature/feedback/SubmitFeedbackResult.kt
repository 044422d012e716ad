/*
 * Serializable record of a submitted feedback's id, numeric status and creation time.
 */
package com.talnovik.triptz.feature.feedback

import kotlinx.serialization.Serializable

@Serializable
data class SubmitFeedbackResult(
    val id: String,
    val status: Int,
    val createdAt: String,
)
