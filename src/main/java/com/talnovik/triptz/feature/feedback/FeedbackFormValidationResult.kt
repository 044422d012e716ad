package com.talnovik.triptz.feature.feedback

/**
 * 反馈表单校验结果。
 */
data class FeedbackFormValidationResult(
    val canSubmit: Boolean,
    val typeError: String? = null,
    val contentError: String? = null,
    val contactError: String? = null,
    val contactType: FeedbackContactType = FeedbackContactType.None
)
