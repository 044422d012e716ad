/*
 * The integer value is what the submit request sends as contactType.
 */
package com.talnovik.triptz.feature.feedback

/**
 * 反馈联系方式枚举。
 */
enum class FeedbackContactType(val value: Int) {
    None(0),
    Phone(1),
    Email(2),
    Other(3)
}
