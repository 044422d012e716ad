package com.talnovik.triptz.feature.feedback

import kotlinx.serialization.Serializable

/**
 * Body of the feedback submission; contactType is a FeedbackContactType value.
 */
@Serializable
data class SubmitFeedbackRequest(
    val typeCode: String,
    val content: String,
    val contactType: Int,
    val contactValue: String? = null,
    val clientTraceId: String? = null,
    val appVersion: String? = null,
    val deviceModel: String? = null,
    val osVersion: String? = null
)
