/*
 * Validates the feedback form and turns it into a submit request. Both paths trim every field and
 * classify the contact with the same private inference, so the contact type reported during
 * validation matches the one sent to the server.
 */
package com.talnovik.triptz.feature.feedback

/**
 * 校验反馈表单规则。
 */
fun validateFeedbackForm(state: FeedbackFormState): FeedbackFormValidationResult {
    val typeCode = state.typeCode.trim()
    val content = state.content.trim()
    val contact = state.contactValue.trim()
    val contactType = inferFeedbackContactType(contact)
    val typeError = if (typeCode.isBlank()) "请选择反馈类型" else null
    val contentError = when {
        content.isBlank() -> "请填写反馈内容"
        // Lengths are counted after trimming, in UTF-16 chars, so nine characters padded with
        // spaces still fail the minimum of 10.
        content.length < 10 -> "请至少填写10个字"
        content.length > 2000 -> "请控制在2000字以内"
        else -> null
    }
    // An empty contact is optional and never an error; Other-type contacts are checked only
    // against the 200-char limit.
    val contactError = when {
        contact.isBlank() -> null
        contactType == FeedbackContactType.Phone && !contact.matches(phoneRegex) -> "手机号格式不正确"
        contactType == FeedbackContactType.Email && !contact.matches(emailRegex) -> "邮箱格式不正确"
        contact.length > 200 -> "联系方式过长"
        else -> null
    }
    // The form can be submitted only when all three errors are null.
    return FeedbackFormValidationResult(
        canSubmit = listOf(typeError, contentError, contactError).all { it == null },
        typeError = typeError,
        contentError = contentError,
        contactError = contactError,
        contactType = contactType
    )
}

/**
 * 构建提交反馈请求体。
 */
fun buildSubmitFeedbackRequest(
    state: FeedbackFormState,
    appVersion: String?,
    deviceModel: String?,
    osVersion: String?,
    clientTraceId: String?
): SubmitFeedbackRequest {
    // A blank contact becomes null, so the request carries no contact value and contactType None
    // (0).
    val contact = state.contactValue.trim().ifBlank { null }
    val contactType = inferFeedbackContactType(contact.orEmpty())
    return SubmitFeedbackRequest(
        typeCode = state.typeCode.trim(),
        content = state.content.trim(),
        contactType = if (contact == null) FeedbackContactType.None.value else contactType.value,
        contactValue = contact,
        clientTraceId = clientTraceId,
        appVersion = appVersion,
        deviceModel = deviceModel,
        osVersion = osVersion
    )
}

/**
 * 推断联系方式类型。
 */
private fun inferFeedbackContactType(contact: String): FeedbackContactType {
    return when {
        contact.isBlank() -> FeedbackContactType.None
        contact.contains('@') -> FeedbackContactType.Email
        contact.any(Char::isDigit) -> FeedbackContactType.Phone
        else -> FeedbackContactType.Other
    }
}

/**
 * Allows an optional leading plus, then 6 to 30 digits, hyphens or spaces, e.g. "+86 138-0000".
 */
private val phoneRegex = Regex("^\\+?[0-9\\-\\s]{6,30}$")
/**
 * Needs exactly one '@' with a dot somewhere after it and no whitespace anywhere.
 */
private val emailRegex = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
