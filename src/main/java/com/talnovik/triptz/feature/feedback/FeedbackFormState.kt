package com.talnovik.triptz.feature.feedback

/**
 * 反馈表单状态。
 */
data class FeedbackFormState(
    val typeCode: String = "",
    val content: String = "",
    val contactValue: String = ""
)
